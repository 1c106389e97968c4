/*
 * Holds the server base address and the endpoint paths for the app's requests, grouped by area
 * such as user, friend, chat, weather, stock, exercise, setting and watch. Every path except
 * update_user_photo is relative with no leading slash, so it joins directly onto a base that ends
 * in a slash.
 */
package com.ralletix.qikuwatch.pub;

/**
 * Consists only of static String constants, all fixed during class initialisation. Changing the
 * server property after the class has loaded therefore affects neither BASE_URL nor
 * update_user_photo, which was built from it.
 */
public class CommonURL {

	/**
	 * Only update_user_photo already includes this prefix. Adding BASE_URL to it again would
	 * double the host part. The system property "qikuwatch.server", read when the class loads,
	 * names another base (ending in a slash).
	 */
	public static final String BASE_URL = System.getProperty("qikuwatch.server", "https://api.service.example/");
	/**
	 * 登录接口
	 */
	public static final String login_action = "user/login";
	
	/**
	 * 注册接口
	 */
	public static final String register_action = "user/register";
	
	/**
	 * 检测验证码识别
	 */
	public static final String check_identifier_action = "user/check_username";
	
	/**
	 * 忘记密码
	 */
	public static final String reset_pwd_action = "user/reset_pwd";
	
	/**
	 * 修改密码
	 */
	public static final String change_pwd_action = "user/update_pwd";
	
	/**
	 * 重新发送验证码
	 */
	public static final String reqeust_sms_action = "user/request_sms_validation";
	
	/**
	 * 天气接口
	 */
	public static final String weather_url = "weather/getWeather";
	
	/**
	 * 获取好友列表
	 */
	public static final String get_friendlist_action = "friend/friendList";
	
	/**
	 * 获取好友信息
	 */
	public static final String get_friendinfo_action = "user/get";
	
	/**
	 * 意见反馈
	 */
	public static final String send_feedback_action = "setting/addFeedBack";
	
	/**
	 * 检测新版本
	 */
	public static final String check_version_action = "setting/checkVersion";
	
	/**
	 * 更新 用户数据
	 */
	public static final String update_user_info = "user/update";
	
	/**
	 * 上传图片的URL
	 */
	public static final String update_user_photo = BASE_URL + "public/uploadImg";
	
	/**
	 * 发送配对申请
	 */
	public static final String send_addfriend_action = "friend/addFriend";
	
	/**
	 * 解除配对
	 */
	public static final String send_removefriend_action = "friend/removeFriend";
	
	/**
	 * 发送聊天
	 */
	public static final String send_chat_action = "chat/sendMessage";
	
	/**
	 * 搜索股票
	 */
	public static final String search_stock_action = "shares/searchShares";
	
	/**
	 * 获取股票详情
	 */
	public static final String get_stockdetail_action = "shares/sharesData";
	
	/**
	 * 退出登录
	 */
	public static final String loginout_action = "user/logout";
	
	/**
	 * 更新好友信息
	 */
	public static final String update_friendinfo_action = "friend/setInfo";
	
	/**
	 * Holds the same path as check_version_action and aboutus_action, so all three name one
	 * endpoint.
	 */
	public static final String set_pushtime_action = "setting/checkVersion";
	
	/**
	 * 推送
	 */
	public static final String send_pushinfo_action = "user/writeToken";
	
	/**
	 * 处理
	 */
	public static final String send_handlefriend_action = "friend/handleRequest";

	/**
	 * 关于我们
	 */
	public static final String aboutus_action = "setting/checkVersion";
	
	/**
	 *发送好友配对验证码
	 */
	public static final String send_pairsfriend_action = "friend/pairsFriend";
	
	/**
	* 上报当天活动运动
	*/
	public static final String exercise_upload_activedata =  "exercise/uploadTrain";
	/**
	*获取当天的活动运动数据
	*/
	public static final String exercise_get_activesports = "exercise/getTrain";
	/**
	*获取当天的活动运动数据
	*/
	public static final String exercise_get_activesport_record = "exercise/dayTrain";
	/**
	*上报当天被动运动
	*/
	public static final String exercise_upload_passivedata = "exercise/uploadTodaySport";
	/**
	*获取当天被动运动数据
	*/
	public static final String exercise_get_passivesports = "exercise/todaySport";
	/**
	*获取某天的被动数据运动
	*/
	public static final String exercise_get_onepassivesport = "exercise/oneDaySport";
	/**
	*获取一段时间的被动数据运动
	*/
	public static final String exercise_get_passivesport_record = "exercise/sportCount";
	
	/**
	 * 绑定手表
	 */
	public static final String user_bindWatch = "watch/bindWatch";
	
	/**
	 * 解绑手表
	 */
	public static final String user_unbindWatch = "watch/unbindWatch";
	
	/**
	 * 获取手表
	 */
	public static final String user_getWatch = "watch/getWatch";
	
	/**
	 * 绑定状态
	 */
	public static final String user_checkBand = "watch/checkBand";
}
