/*
 * Finds the smallest and largest value of a byte array or a float array and returns them as {min,
 * max}.
 */
package com.ralletix.qikuwatch.toolbox;

public class SearchSortTool {
	
	public static int[] getMaxOrMin(byte[] array) {
		// Bytes are read as unsigned, so {0x10, (byte) 0xF0} gives {16, 240}; an empty array
		// throws on array[0].
		int max = array[0] & 0xFF;
		int min = array[0] & 0xFF;
		
		for (byte data : array) {
			int result = data & 0xFF;
			max = (max > result) ? max : result;
			min = (min < result) ? min : result;
		}
		int []find = {min & 0xFF,max & 0xFF};
		return find;
	}
	
	public static float[] getMaxOrMin(float[] array) {
		float max = array[0];
		float min = array[0];

		for (float data : array) {
			max = (max > data) ? max : data;
			min = (min < data) ? min : data;
		}
		// Both bounds are rounded half-up to one decimal through MathTool.getDecimal.
		float []find = {MathTool.getDecimal(1, min),MathTool.getDecimal(1, max)};
		return find;
	}
	
	public static byte[] sort(byte []array){
		byte [] result = new byte[array.length];
		
		return result;
	}
	
}
