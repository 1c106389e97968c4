/*
 * Holds the index letter for a list entry and derives it from a string's pinyin spelling, falling
 * back to "#" when the spelling is empty or does not start with a Latin letter.
 */
package com.ralletix.qikuwatch.model;

import com.ralletix.qikuwatch.widget.sorter.CharacterParser;

public class SortModel {

	public String sortLetters; // 显示数据拼音的首字母

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	/**
	 * 根据拼音获取大写首字母，非英文字母时返回 "#"
	 */
	public static String getLetter(String str) {
		String letter;
		// For example, a spelling starting with "zh" gives "Z", and one starting with a digit
		// gives "#".
		String pinyin = CharacterParser.getInstance().getSelling(str);
		if (pinyin.length() == 0) {
			letter = "#";
		} else {
			letter = pinyin.substring(0, 1).toUpperCase();
			// 正则表达式，判断首字母是否是英文字母
			if (letter.matches("[A-Z]")) {
				letter = letter.toUpperCase();
			} else {
				letter = "#";
			}
		}
		return letter;
	}

}
