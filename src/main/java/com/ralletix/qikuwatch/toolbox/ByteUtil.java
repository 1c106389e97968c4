package com.ralletix.qikuwatch.toolbox;

public class ByteUtil {

	/**
	 * A char as two big-endian bytes, e.g. '1' (0x0031) gives {0x00, 0x31}.
	 */
	public static byte[] charToByte(char c) {
		byte[] b = new byte[2];
		b[0] = (byte) ((c >> 8) & 0xFF);
		b[1] = (byte) (c & 0xFF);
		return b;
	}

}
