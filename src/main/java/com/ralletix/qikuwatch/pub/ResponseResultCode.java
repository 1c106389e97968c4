/*
 * Constant codes from the server. The values from 200 to 500 match HTTP statuses, and the 3xxx
 * values are application codes carried in the reply body's _status._code. RequestWrapper compares
 * against both kinds, so Token_Validate is checked as a body code and also as an HTTP status.
 */
package com.ralletix.qikuwatch.pub;

public class ResponseResultCode
{
	// 正常
	public static final int Ok = 200;

	// 参数错误
	public static final int Parameter_Error = 400;

	// 没有访问权限
	public static final int Permission_Denied = 401;
	//404 pagenotFound
	public static final int PageNot_Found = 404;

	// 服务器处理错误
	public static final int Server_Error = 500;

	// 用户已存在
	public static final int User_Does_Exist = 3201;

	// 用户不存在
	public static final int User_Not_Exist = 3211;

	// 该账户已被锁定
	public static final int Account_Locked = 3231;

	// 用户密码错误
	public static final int Password_Error = 3221;

	// 登录密码错误
	public static final int Login_Pwd_Error = 3115;

	// 注册失败
	public static final int Register_Failed = 3110;

	// 用户信息获取失败
	public static final int UserGet_Failed = 3114;

	// token失效
	public static final int Token_Validate = 3232;

	// 用户登录冲突
	public static final int User_Confilct = 3233;

}
