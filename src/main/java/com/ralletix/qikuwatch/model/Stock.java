/*
 * Serializable holder for a stock's code, name and exchange, read and written through plain
 * accessors and extended by a subclass that adds quote data.
 */
package com.ralletix.qikuwatch.model;

import java.io.Serializable;

/** 股票信息 */
public class Stock implements Serializable{
	
	private static final long serialVersionUID = -5274661144213588911L;
	/** 股票代码 */
	private String code;
	/** 股票名字 */
	private String name;
	/** 所处交易所 */
	private String exchange;

	public Stock() {

	}
	
	public String getCode() {
		return this.code;
	}

	public void setCode(String number) {
		this.code = number;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Static accessor for the serialization id; it is not tied to any instance.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String getExchange() {
		return this.exchange;
	}

	public void setExchange(String exchange) {
		this.exchange = exchange;
	}

}
