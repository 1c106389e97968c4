/*
 * Small numeric helpers for percentages, decimal rounding, 16-bit encoding, digit extraction and
 * bounded random integers.
 */
package com.ralletix.qikuwatch.toolbox;

import java.math.BigDecimal;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MathTool {

	public static int getPercent(long part, long total) {
		int result = 0;
		// A zero part or a zero total gives 0; otherwise 1 of 3 gives the float 33.33, which
		// rounds to 33.
		if (total != 0 && part != 0) {
			float v = (float) part / total * 100;
			result = Math.round(v);
		}
		return result;
	}

	/**
	 * 小数四舍五入
	 * 
	 * @param places
	 *            保留几位小数
	 * @param value
	 *            目标值
	 */
	public static float getDecimal(int places, float value) {
		float result = 0.0f;
		// BigDecimal takes the float's exact binary value and rounds it half-up to the given
		// number of places before narrowing back to float, so places 1 and 3.14f give about 3.1.
		BigDecimal bd = new BigDecimal(value);
		result = bd.setScale(places, BigDecimal.ROUND_HALF_UP).floatValue();
		return result;
	}

	/**
	 * 把int数据转换为两个字节长度的byte数组
	 */
	public static byte[] int2DoubleByte(int num) {
		byte[] byteNum = new byte[2];
		// Keeps only the low 16 bits, high byte first: 300 gives {0x01, 0x2C}.
		byteNum[0] = (byte) ((num >> 8) & 0xFF);
		byteNum[1] = (byte) (num & 0xFF);
		return byteNum;
	}

	public static int getDecimalByString(String str) {
		int result = 0;
		Pattern p = Pattern.compile("([0-9]){1,}", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(str);
		// Takes the first run of digits, so "ab12c34" gives 12 and text with no digits gives 0; a
		// run past int range makes Integer.valueOf throw.
		if(m.find()){
			result = Integer.valueOf(m.group(0));
		}
		return result;
	}

	public static int RandomWithMinMax(int min, int max) {
		Random random = new Random();
		// Both ends are inclusive, so min 3 and max 5 give nextInt(3)+3, one of 3 to 5; a max
		// below min makes nextInt throw.
		return random.nextInt(max - min + 1) + min;
	}
}
