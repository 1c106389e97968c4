/*
 * Adds quote fields, all stored as strings, to Stock and fills them in place from a JSON response
 * whose "data" array's first element holds the values.
 */
package com.ralletix.qikuwatch.model;

import com.ralletix.qikuwatch.toolbox.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StockDetailModel extends Stock{
	

	private static final long serialVersionUID = 1L;
	/** 当前价格 */
	public String nowPri;	
	/** 涨跌额 */
	public String increase;
	/** 今日开盘价 */
	public String todayStartPri;
	/** 昨日收盘价 */
	public String yestodEndPri;
	/** 最高价格 */
	public String todayMax;
	/** 最低价格 */
	public String todayMin;
	/**交易量 */
	public String traNumber;
	/** 交易额 */
	public String traAmount;

	/**
	 * Changes the given stock instead of returning a new one. An empty data array makes
	 * getJSONObject(0) throw JSONException, which is caught and printed, so every field stays
	 * unchanged.
	 */
	public static void parseStock(StockDetailModel stock ,JSONObject object){
		JsonUtil gson = new JsonUtil(object);
		JSONArray data_array = gson.getJSONArray("data");
		try {
			JSONObject mObject = data_array.getJSONObject(0);
			JsonUtil data = new JsonUtil(mObject);
			stock.nowPri = data.getString("nowPri");
			stock.increase = data.getString("increase");
			stock.todayStartPri = data.getString("todayStartPri");
			stock.yestodEndPri = data.getString("yestodEndPri");
			stock.todayMax = data.getString("todayMax");
			stock.todayMin = data.getString("todayMin");
			stock.traNumber = data.getString("traNumber");
			stock.traAmount = data.getString("traAmount");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
