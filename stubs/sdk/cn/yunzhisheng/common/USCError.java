package cn.yunzhisheng.common;

/**
 * Stand-in for the speech SDK's error (not served by any registry here).
 */
public class USCError {
	public int code;
	public String msg;

	public USCError(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}
}
