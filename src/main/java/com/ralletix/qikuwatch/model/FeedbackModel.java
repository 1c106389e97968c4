/*
 * Plain record with public fields for one feedback entry: its text, numeric id, user id, timestamp
 * and status.
 */
package com.ralletix.qikuwatch.model;

public class FeedbackModel {
	public String content;
	public int id;
	public String userid;
	public long time;
	public int status;
}
