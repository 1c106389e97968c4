/*
 * Builds the byte frames the phone writes to the watch and hands each to
 * BluetoothLeServiceManager.writeCmd with a command code. Public sync methods take their data from
 * the system clock, the database via Query, the SmartWatchApplication session or a model object.
 * Variable-length text goes out as a one-byte length followed by GB2312 or Util.getBytes bytes, so
 * each string must stay within 255 encoded bytes. Alarm and world clock syncs first send a
 * Sync_Flag frame announcing the command, then one frame per stored row. Private helpers pack
 * stock quote strings and alarm repeat days into fixed-width fields.
 */
package com.ralletix.qikuwatch.bluetooth;

import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.model.BLESearchFirendModel;
import com.ralletix.qikuwatch.model.FirendModel;
import com.ralletix.qikuwatch.model.StockDetailModel;
import com.ralletix.qikuwatch.model.UserInfo;
import com.ralletix.qikuwatch.model.Weather;
import com.ralletix.qikuwatch.model.WeatherInfoModel;
import com.ralletix.qikuwatch.model.WeatherTool;
import com.ralletix.qikuwatch.model.WorldTimeModel;
import com.ralletix.qikuwatch.provider.Query;
import com.ralletix.qikuwatch.push.ChatMessage;
import com.ralletix.qikuwatch.toolbox.ByteUtil;
import com.ralletix.qikuwatch.toolbox.MathTool;
import com.ralletix.qikuwatch.toolbox.TimeTool;
import com.ralletix.qikuwatch.widget.alarmclock.Alarm;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class CmdSyncTool {
	
	private CmdSyncTool(){}
	
	public static void syncTestData (String testData) {
		byte[] data = Util.getBytes(testData);
		BluetoothLeServiceManager.getInstance().writeCmd(data, 221);
	}
	
	/**
	 * Eight-byte layout: second, minute, hour, weekday, day of month, month, then the year in the
	 * two bytes from MathTool.int2DoubleByte.
	 */
	public static void syncSystemTime() {
		Calendar calendar = Calendar.getInstance();
		String year = "" + calendar.get(Calendar.YEAR);
		byte[] data = new byte[8];
		data[0] = (byte)(calendar.get(Calendar.SECOND));
		data[1] = (byte)(calendar.get(Calendar.MINUTE));
		data[2] = (byte)(calendar.get(Calendar.HOUR_OF_DAY));
		// Calendar numbers Sunday as 1, so subtracting one sends Sunday as 0 and Saturday as 6.
		data[3] = (byte)(calendar.get(Calendar.DAY_OF_WEEK)-1);
		data[4] = (byte)(calendar.get(Calendar.DAY_OF_MONTH));
		// Calendar months run 0 to 11, so adding one sends January as 1.
		data[5] = (byte)(calendar.get(Calendar.MONTH)+1);
		byte[] years = MathTool.int2DoubleByte(Integer.valueOf(year));
		data[6] = years[0];
		data[7] = years[1];
		print(data);
		BluetoothLeServiceManager.getInstance().writeCmd(data, BluetoothCmd.Set_Systemtime);
	}

	public static void syncTimeZone () {
		// The raw offset in hours, without daylight saving; 28800000 ms becomes 8.0.
		float timeZone =(float) TimeZone.getDefault().getRawOffset()/3600000;
	    // Only the segment after the first slash is sent, so "Asia/Shanghai" sends "Shanghai"; an
	    // ID without a slash, such as "UTC", is sent whole.
	    String[] zoneIds = TimeZone.getDefault().getID().split("/");
	    String defaultTimeZone = zoneIds[Math.min(1, zoneIds.length - 1)];
		byte[] name_bytes = Util.getBytes(defaultTimeZone);
		// Three header bytes (whole hours, fraction, name length) come before the name.
		int len = 3 + name_bytes.length;
		byte[] data = new byte[len];
		// The formatted offset must contain a dot because s[1] is always read; text "5.5" gives
		// bytes 5 and 5, and "-3.5" gives -3 masked to 0xFD and 5.
		String[] s = String.valueOf(MathTool.getDecimal(1, timeZone)).split("\\.");
		int integer = Integer.valueOf(s[0]);
		int decimal = Integer.valueOf(s[1]);
		data[0] = (byte) (integer & 0xff);
		data[1] = (byte) (decimal);
		data[2] = (byte) name_bytes.length;
		System.arraycopy(name_bytes, 0, data, 3, name_bytes.length);
		print(data);
		BluetoothLeServiceManager.getInstance().writeCmd(data, BluetoothCmd.Set_Timezone);
	}
	
	/**
	 * Two-byte frame: the command code being announced and a flag; syncAlarmClock and
	 * syncWorldClock send flag 0 before their item frames.
	 */
	public static void syncStartEndCmd (int cmd, byte flag) {
		byte[] data = new byte[]{(byte)cmd, flag};
		BluetoothLeServiceManager.getInstance().writeCmd(data, BluetoothCmd.Sync_Flag);
	}
	
	public static void syncWeather () {
		// A city with cached weather from SmartWatchApplication is sent at once; otherwise its row
		// goes to WeatherTool.getCityWeather on a new thread and is sent only if a publish time is
		// then set, so those cities can arrive later and in any order.
		Query dbProcesstor = new Query();
		List<Weather> cityWeathers = dbProcesstor.querylist(Weather.class, "tb_weathercity");
		for (Weather weather : cityWeathers) {
			Weather tmp = SmartWatchApplication.getCityWeather(weather.getCity());
			if (tmp != null) {
				CmdSyncTool.syncWeather(tmp);
			} else {
				new Thread () {
					public void run() {
						WeatherTool.getCityWeather(weather);               
						if (weather.getPubtime() != null) syncWeather(weather);
					}
				}.start();
			}
		}
	}
	
	public static void syncWeather (Weather weather) {
		// Frame: month, day, weekday, today's weather level, the character '1' as a byte, current
		// temperature, today's two forecast temperatures, city length, GB2312 city; a
		// two-character Chinese city takes 4 bytes, so 3 + 6 + 4 = 13 bytes.
		byte[] city = weather.getCity().getBytes(Charset.forName("gb2312"));
		int week = TimeTool.getWeek(weather.getPubtime());
		// The first forecast entry is taken as today, so the list must not be empty.
		WeatherInfoModel todayWeather = weather.getWeatherOfDays().get(0);
		// Expects dash-separated year, month and day; the year at index 0 is not sent.
		String[] date_array = todayWeather.getDate().split("-");
		byte[] date_bytes = new byte[3];
		date_bytes[0] = Integer.valueOf(date_array[1]).byteValue();
		date_bytes[1] = Integer.valueOf(date_array[2]).byteValue();
		date_bytes[2] = (byte) week;
		int len = date_bytes.length + 6 + city.length;
		byte[] data = new byte[len];
		System.arraycopy(date_bytes, 0, data, 0, date_bytes.length);
		int offset = date_bytes.length;
		data[offset] = Integer.valueOf(todayWeather.getDayweatherlevel()).byteValue();
		data[offset+1] = ByteUtil.charToByte('1')[0];
		// byteValue keeps the low eight bits, so a temperature of -5 goes out as 0xFB.
		data[offset+2] = Integer.valueOf(weather.getTemperature()).byteValue();
		data[offset+3] = Integer.valueOf(todayWeather.getMtemperature()).byteValue();
		data[offset+4] = Integer.valueOf(todayWeather.getStemperature()).byteValue();		
		data[offset+5] = (byte) city.length;
		System.arraycopy(city, 0, data, offset+6, city.length);
		print(data);
		BluetoothLeServiceManager.getInstance().writeCmd(data, BluetoothCmd.Set_Weather);
	}
	
	public static void syncAlarmClock () {
		// Announces Set_Alarmclock with flag 0, then sends one frame per tb_alarmclock row; an
		// empty table sends only the announcement.
		syncStartEndCmd (BluetoothCmd.Set_Alarmclock, (byte) 0x00);
		Query dbProcesstor = new Query();
		List<Alarm> alarms = dbProcesstor.querylist(Alarm.class, "tb_alarmclock");
		for (Alarm alarm : alarms) {
			syncAlarmClock(alarm);
		}
	}
	
	public static void syncAlarmClock (Alarm alarm) {
		// Frame: hour, minute, repeat byte, title length, GB2312 title.
		byte[] name_bytes = alarm.getAlarmtitle().getBytes(Charset.forName("gb2312"));
		byte[] data = new byte[4+name_bytes.length];
		int offset = 0;
		data[offset] = (byte) alarm.getHour();
		data[1] = (byte) alarm.getMinute();
		boolean[] booleans = alarm.daysOfWeek.getBooleanArray();
		byte repeat = getRepeatDate (booleans);
		// Bit 7 marks an enabled alarm on top of the day bits; enabled with days 0 and 1 set gives
		// 0x83.
		repeat |= (alarm.enabled == 1 ? 0x80 : 0);
		data[2] = repeat;
		data[3] = (byte) name_bytes.length;
		System.arraycopy(name_bytes, 0, data, 4, name_bytes.length);
		print(data);
		BluetoothLeServiceManager.getInstance().writeCmd(data, BluetoothCmd.Set_Alarmclock);
	}
	
	@Deprecated
	public static void sendOk () {
		byte[] bytes = new byte[1];
		print(bytes);
		BluetoothLeServiceManager.getInstance().writeCmd(bytes, 0);
	}
	
	public static void syncPwd () {
		String PWD = "5678";
		syncPwd (PWD);
	}
	
	public static void syncPwd (String pwd) {
		BluetoothLeServiceManager.getInstance().writeCmd(pwd, BluetoothCmd.Send_Pwd);
	}
	
	public static void syncUserid () {
		String userid = SmartWatchApplication.UserSession.Uid;
		String username = SmartWatchApplication.getLoginInfo().getNick();
		syncUserid (userid, username);
	}
	
	public static void syncUserid (String userid, String name) {
		// Layout: ID length, ID bytes in the platform default charset, name length, name bytes via
		// Util.getBytes; ID "1001" with a 6-byte name gives 1 + 4 + 1 + 6 = 12 bytes.
		byte[] userid_data = userid.getBytes();
		byte[] name_data = Util.getBytes(name);
		int len = userid_data.length + 2 + name_data.length;
		byte[] data = new byte[len];
		data[0] = (byte) userid_data.length;
		System.arraycopy(userid_data, 0, data, 1, userid_data.length);
		data[userid_data.length + 1] = (byte) name_data.length;
		System.arraycopy(name_data, 0, data, userid_data.length + 2, name_data.length);
		print(userid_data);
		BluetoothLeServiceManager.getInstance().writeCmd(data, BluetoothCmd.Send_Userid);
	}
	
	public static void syncEmptyUserid () {
		// Same layout as syncUserid but every ID and name byte is zero; the ID length is its char
		// count, the name length its encoded size.
		String userid = SmartWatchApplication.UserSession.Uid;
		String username = SmartWatchApplication.getLoginInfo().getNick();
		int uidLen = userid.length();
		int unameLen = Util.getBytes(username).length;
		byte[] userid_data = new byte[uidLen];
		byte[] name_data = new byte[unameLen];
		int len = userid_data.length + 2 + name_data.length;
		byte[] data = new byte[len];
		data[0] = (byte) userid_data.length;
		System.arraycopy(userid_data, 0, data, 1, userid_data.length);
		data[userid_data.length + 1] = (byte) name_data.length;
		System.arraycopy(name_data, 0, data, userid_data.length + 2, name_data.length);
		BluetoothLeServiceManager.getInstance().writeCmd(data, BluetoothCmd.Send_Userid);
	}
	
	public static void syncStock(StockDetailModel stockDetailModel) {
		// Layout: code bytes with no length prefix, name length, name, 2-byte change, five 3-byte
		// prices (now, today start, yesterday end, today max, today min), two 4-byte trade
		// figures. The fixed part is 1 + 2 + 15 + 8 = 26 bytes, so the 32 reserved bytes fit a
		// 6-byte code exactly; a shorter code leaves trailing zeros, a longer one makes a copy
		// throw IndexOutOfBoundsException.
		byte[] stockname_bytes = Util.getBytes(stockDetailModel.getName());
		byte[] data = new byte[32+stockname_bytes.length];
		byte[] code_bytes = Util.getBytes(stockDetailModel.getCode());
		System.arraycopy(code_bytes, 0, data, 0, code_bytes.length);
		data[code_bytes.length] = (byte) stockname_bytes.length;
		System.arraycopy(stockname_bytes, 0, data, code_bytes.length+1, stockname_bytes.length);
		int offset = stockname_bytes.length + code_bytes.length+1;
		byte[] increase_bytes = getIncrease (stockDetailModel.increase);
		System.arraycopy(increase_bytes, 0, data, offset, increase_bytes.length);
		offset += increase_bytes.length;
		byte[] nprice_bytes = getPrice (stockDetailModel.nowPri);
		System.arraycopy(nprice_bytes, 0, data, offset, nprice_bytes.length);
		offset += nprice_bytes.length;
		byte[] sprice_bytes = getPrice (stockDetailModel.todayStartPri);
		System.arraycopy(sprice_bytes, 0, data, offset, sprice_bytes.length);
		offset += sprice_bytes.length;
		byte[] yprice_bytes = getPrice (stockDetailModel.yestodEndPri);
		System.arraycopy(yprice_bytes, 0, data, offset, yprice_bytes.length);
		offset += yprice_bytes.length;
		byte[] mprice_bytes = getPrice (stockDetailModel.todayMax);
		System.arraycopy(mprice_bytes, 0, data, offset, mprice_bytes.length);
		offset += mprice_bytes.length;
		byte[] miprice_bytes = getPrice (stockDetailModel.todayMin);
		System.arraycopy(miprice_bytes, 0, data, offset, miprice_bytes.length);
		offset += miprice_bytes.length;
		byte[] tranumber_bytes = getTraNumber (stockDetailModel.traNumber);
		System.arraycopy(tranumber_bytes, 0, data, offset, tranumber_bytes.length);
		offset += tranumber_bytes.length;
		byte[] traamount_bytes = getTraNumber (stockDetailModel.traAmount);
		System.arraycopy(traamount_bytes, 0, data, offset, traamount_bytes.length);
		BluetoothLeServiceManager.getInstance().writeCmd(data, BluetoothCmd.Set_Stock);
	}
	
	public static void syncWorldClock () {
		// Same announce-then-rows sequence as syncAlarmClock, over tb_worldtime.
		syncStartEndCmd (BluetoothCmd.World_Clock, (byte) 0x00);
		Query dbProcesstor = new Query();
		List<WorldTimeModel> worldTimes = dbProcesstor.querylist(WorldTimeModel.class, "tb_worldtime");
		for (WorldTimeModel time : worldTimes) {
			syncWorldClock(time);
		}
	}
	
	public static void syncWorldClock (WorldTimeModel model) {
		byte[] name_bytes = Util.getBytes(model.getCityname());
		byte[] data = new byte[3+name_bytes.length];
		// Integer part masked to one byte, digits after the dot parsed as a number: "5.75" gives 5
		// and 75; text without a dot throws.
		String[] s = String.valueOf(model.getGmt()).split("\\.");
		int integer = Integer.valueOf(s[0]);
		int decimal = Integer.valueOf(s[1]);
		data[0] = (byte) (integer & 0xff);
		data[1] = (byte) (decimal);
		data[2] = (byte) name_bytes.length;
		System.arraycopy(name_bytes, 0, data, 3, name_bytes.length);
		BluetoothLeServiceManager.getInstance().writeCmd(data, BluetoothCmd.World_Clock);
	}
	
	public static void syncPersonalInfo () {
		UserInfo userInfo = SmartWatchApplication.getLoginInfo();
		syncPersonalInfo(userInfo);
	}
	
	public static void syncPersonalInfo (UserInfo info) {
		byte[] data = new byte[3];
		// byteValue keeps the low eight bits, so a height of 175 goes out as 0xAF, which reads as
		// 175 unsigned.
		data[0] = Integer.valueOf(info.getHeight()).byteValue();
		data[1] = Integer.valueOf(info.getWeight()).byteValue();
		// Only sex 1 maps to 0x01; any other value sends 0x00.
		data[2] = (byte) (info.getSex() == 1 ? 0x01 : 0x00);
		BluetoothLeServiceManager.getInstance().writeCmd(data, BluetoothCmd.Set_Sport_Info);
	}
	
	public static void sync_Received_LetterChat_Content (ChatMessage chatMessage) {
		// Starts at 2 for the name length byte and content length byte; each string follows its
		// length.
		int len = 2;
		byte[] name_bytes = Util.getBytes(chatMessage.username);
		len += name_bytes.length; 
		byte[] content_bytes = Util.getBytes(chatMessage.content);
		byte[] data = new byte[len + content_bytes.length];
		data[0] = (byte) name_bytes.length;
		System.arraycopy(name_bytes, 0, data, 1, name_bytes.length);
		data[name_bytes.length+1] = (byte) content_bytes.length;
		System.arraycopy(content_bytes, 0, data, name_bytes.length+2, content_bytes.length);
		BluetoothLeServiceManager.getInstance().writeCmd(data, BluetoothCmd.Send_Received_LetterChat_Content);
	}
	
	public static void sync_Recongizer_LetterChat_Content (List<FirendModel> firendModels, String content) {
		// Starts at 2 for the friend count byte and the content length byte; each name adds its
		// own length byte.
		int len = 2;
		byte total = (byte) firendModels.size();
		List<byte[]> name_list = new ArrayList<byte[]>(3);
		for (FirendModel firend : firendModels) {
			byte[] name_bytes = Util.getBytes(firend.getName());
			len = len + name_bytes.length + 1; //每添加一个name长度就+1
			name_list.add(name_bytes);
		}
		byte[] content_bytes = Util.getBytes(content);
		byte[] data = new byte[len + content_bytes.length];
		data[0] = total;
		// offset counts bytes after data[0]: names of 3 and 4 bytes put lengths at 1 and 5, names
		// at 2–4 and 6–9, content length at 10 and content from 11.
		int offset = 0;
		for (byte[] bytes : name_list) {
			data[offset+1] = (byte) bytes.length;
			offset ++;
			System.arraycopy(bytes, 0, data, offset+1, bytes.length);
			offset += bytes.length;
		}
		data[offset+1] = (byte) content_bytes.length;
		System.arraycopy(content_bytes, 0, data, offset+2, content_bytes.length);
		BluetoothLeServiceManager.getInstance().writeCmd(data, BluetoothCmd.Send_Recongizer_LetterChat_Content);
	}

	public static void sync_LetterChat_Sended_Status (int flag) {
		// One-byte frame; only the low eight bits of flag are sent.
		byte[] data = new byte[]{(byte) flag};
		BluetoothLeServiceManager.getInstance().writeCmd(data, BluetoothCmd.Send_LetterChat_Sended_Status);
	}
	
	public static void sync_Added_Friend_ResultList (List<BLESearchFirendModel> results) {
		// Each result becomes status, ID length, ID bytes; records are joined with no count
		// prefix, so an empty list sends a zero-length payload.
		int len = 0;
		List<byte[]> list = new ArrayList<byte[]>();
		for (BLESearchFirendModel addedResult : results) {
			byte[] uid_bytes = addedResult.getId().getBytes();
			byte[] result = new byte[2 + uid_bytes.length];
			result[0] = (byte)addedResult.addStatus;
			result[1] = (byte)uid_bytes.length;
			System.arraycopy(uid_bytes, 0, result, 2, uid_bytes.length);
			list.add(result);
			len += result.length;
		}
		byte[] data = new byte[len];
		int offset = 0;
		for (byte[] tmp : list) {
			System.arraycopy(tmp, 0, data, offset, tmp.length);
			offset += tmp.length;
		}
		BluetoothLeServiceManager.getInstance().writeCmd(data, BluetoothCmd.Confirm_Firends_Ack);
	}
	
	private static byte[] getIncrease (String increase) {
		// Two bytes: whole part with bit 7 as the minus sign, then hundredths. The number's last
		// character is dropped as a suffix: "-1.5%" gives 1 and "5" padded to "50", so 0x81 and
		// 50; "+3%" gives 3 and 0.
		byte[] bytes = new byte[2];
		String[] fs = increase.replace("+", "").replace("-", "").toString().split("\\.");
		int i,k;
		if (fs.length == 1) {
			i = Integer.valueOf(fs[0].substring(0, fs[0].length()-1));
			k = 0;
		} else {
			i = Integer.valueOf(fs[0]);
			String k_s = fs[1].substring(0,fs[1].length()-1);
			if (k_s.length() == 1) k_s += "0";
			k = Integer.valueOf(k_s);
		}
		if (increase.contains("-")) {
			bytes[0] = (byte) ((i | 0x80) & 0xff);
		} else {
			bytes[0] = (byte) (i & 0xff);
		}
		bytes[1] = (byte) (k & 0xff);
		return bytes;
	}
	
	private static byte[] getPrice (String price) {
		// Three bytes: integer part as remainder and quotient by 127, then the fraction with one
		// digit padded to two; "1234.5" gives 91, 9 and 50.
		Debugger.d("stock", "price:"+price);
		byte[] bytes = new byte[3];
		String[] fs = price.split("\\.");
		int i = Integer.valueOf(fs[0]);
		bytes[0] = (byte) (i%127);
		bytes[1] = (byte) (i/127);
		if (fs.length == 1) {
			bytes[2] = (byte) (0);
		} else {
			String f_s = fs[1].substring(0,fs[1].length());
			if (f_s.length() == 1) f_s += "0";
			bytes[2] = Integer.valueOf(f_s).byteValue();
		}
		return bytes;
	}
	
	private static byte[] getTraNumber (String traNumber) {
		// Four bytes: the value without its last character, packed like getPrice, then that last
		// character; "12.5X" gives 12, 0, 50 and 'X'. An empty integer part, as in ".5X", counts
		// as 0.
		byte[] bytes = new byte[4];
		String[] fs = traNumber.subSequence(0,traNumber.length()-1).toString().split("\\.");
		if (fs[0].equals("")) fs[0] = "0";
		int i = Integer.valueOf(fs[0]);
		bytes[0] = (byte) (i%127);
		bytes[1] = (byte) (i/127);
		if (fs.length == 1) {
			bytes[2] = (byte) (0);
		} else {
			String f_s = fs[1];
			if (f_s.length() == 1) f_s += "0";
			bytes[2] = Integer.valueOf(f_s).byteValue();
		}
		bytes[3] = (byte) traNumber.charAt(traNumber.length()-1);
		return bytes;
	}
	
	private static byte getRepeatDate (boolean[] bools) {
		// Sets bit i for each true entry; because b is a byte, only entries 0 to 7 can reach the
		// result.
		byte b = 0;
		for (int i=0;i<bools.length;i++) {
			int o = i & 0x1F;
			if (bools[i]) b |= (1 << o);
			else b &= (~(1 << o));
		}
		return (byte) (b & 0xFF);
	}
	
	private static void print(byte[] data) {
	}
}
