/*
 * Turns a server JSON reply into small result holders. buildResponse reads the code and message
 * from the _status object, and buildResponseExtra reads paging and sharer fields from the extra
 * object. Both read through JsonUtil, and RequestWrapper uses buildResponse to get the code of
 * every successful reply.
 */
package com.ralletix.qikuwatch.pub;

import com.ralletix.qikuwatch.toolbox.JsonUtil;

import org.json.JSONObject;

/**
 * @功能描述 网络请求结果Parser
 *
 */
public class ResponseResult
{
	// 结果返回码 (read through a ResponseResult as well as a Response)
	public int _code;

	public static final class Response extends ResponseResult
	{
		// 结果返回信息
		public String _message;

	}

	public static final class Extra
	{
		// 所有更新时间
		public long _updatetime;

		// 上一页id
		public int _lastid;

		// 下一页id
		public int _id;

		// 分享者昵称
		public String username;

		// 分享者头像
		public String userheading;

		// 分享者id
		public int userid;

	}

	/**
	 * @功能描述 转换器
	 * 
	 * @param jsonObject
	 * @return Model
	 */
	public static Response buildResponse(JSONObject jsonObject)
	{
		JsonUtil rootUtil = new JsonUtil(jsonObject);
		JsonUtil resultUtil = new JsonUtil(rootUtil.getJSONObject("_status"));// _status

		Response response = new Response();
		// Example: a body whose _status holds _code 3233 yields 3233, which RequestWrapper handles
		// as a login conflict.
		response._code = resultUtil.getInt("_code");
		response._message = resultUtil.getString("_message");

		return response;
	}

	public static Extra buildResponseExtra(JSONObject jsonObject)
	{
		JsonUtil rootUtil = new JsonUtil(jsonObject);
		JsonUtil resultUtil = new JsonUtil(rootUtil.getJSONObject("extra"));

		Extra extra = new Extra();
		// The server's field names differ from the holder's: refreshTime, lastId, headimg and name
		// fill _updatetime, _lastid, userheading and username.
		extra._updatetime = resultUtil.getLong("refreshTime");
		extra._lastid = resultUtil.getInt("lastId");
		extra._id = resultUtil.getInt("id");
		extra.userid = resultUtil.getInt("userid");
		extra.userheading = resultUtil.getString("headimg");
		extra.username = resultUtil.getString("name");

		return extra;
	}
}
