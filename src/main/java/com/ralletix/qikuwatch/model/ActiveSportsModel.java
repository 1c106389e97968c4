/*
 * Turns one sport record from the watch into target, time, step, duration, distance, calorie and
 * fat fields. It also builds the same model from server JSON or from a Parcel. Multi-byte values
 * arrive low byte first. toString writes the JSON shape that the JSON constructor reads back:
 * distance in kilometres, times converted through TimeTool, and heart-rate and speed arrays with
 * their minimum and maximum. getJSONArray collects those objects for a list and skips records
 * whose status is 0.
 */
package com.ralletix.qikuwatch.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralletix.qikuwatch.toolbox.JsonUtil;
import com.ralletix.qikuwatch.toolbox.MathTool;
import com.ralletix.qikuwatch.toolbox.SearchSortTool;
import com.ralletix.qikuwatch.toolbox.TimeTool;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveSportsModel extends SportsModel implements Parcelable {

	public int status; // 状态

	public String startDate;

	public String endDate;

	public int targetTime; // 目标时间

	public int targetDistance; // 目标距离

	public HeartRate heartRate;

	public int fat;

	/**
	 * 心率
	 * 
	 * @param hearts_array
	 * @return
	 */
	public static HeartRate getHeartRate(byte[] hearts_array) {
		// Layout: byte 0 is the status and bytes 1–4 are a little-endian timestamp. The samples
		// follow from byte 5 as speed/rate pairs. For example, bytes 0x10,0x27,0x00,0x00 give 16 +
		// 39×256 = 10000.
		HeartRate heartRate = new HeartRate();
		int status = hearts_array[0];
		int date1 = hearts_array[1] & 0xff;
		int date2 = (hearts_array[2] & 0xff) * 256;
		int date3 = (hearts_array[3] & 0xff) * 256 * 256;
		int date4 = (hearts_array[4] & 0xff) * 256 * 256 * 256;
		long date = date1 + date2 + date3 + date4;
		String startDate = TimeTool.getMillesDateStringWithSeconds(date);
		heartRate.startDate = startDate;
		// Status 0 carries one sample in bytes 5 and 6; any other status carries 20 pairs in bytes
		// 5–44, so the array must then hold at least 45 bytes.
		if (status == 0) {
			heartRate.speeds = new float[1];
			heartRate.rates = new byte[1];
			// Speed is sent in tenths, so a stored byte of 25 becomes 2.5.
			heartRate.speeds[0] = (float) hearts_array[5] / 10;
			heartRate.rates[0] = hearts_array[6];
		} else {
			heartRate.speeds = new float[20];
			heartRate.rates = new byte[20];
			byte[] tmp = new byte[40];
			System.arraycopy(hearts_array, 5, tmp, 0, 40);
			// Even offsets hold speeds and odd offsets hold rates, so pair i is read from tmp[2i]
			// and tmp[2i+1].
			for (int i = 0; i < tmp.length / 2; i++) {
				heartRate.speeds[i] = (float) tmp[i * 2] / 10;
				heartRate.rates[i] = tmp[i * 2 + 1];
			}
		}
		return heartRate;
	}

	/**
	 * Expects at least 32 bytes, with every multi-byte field little-endian. The layout is: status
	 * at 0, start time at 1–4, end time at 5–8, target time at 9–10, target distance at 11–12,
	 * sport type at 13, steps at 14–17, duration at 18–21, distance at 22–25, calories at 26–29
	 * and fat at 30–31. heartRate is not filled here.
	 */
	public ActiveSportsModel(byte[] sport_data) {

		status = sport_data[0];

		int date1 = sport_data[1] & 0xff;
		int date2 = (sport_data[2] & 0xff) * 256;
		int date3 = (sport_data[3] & 0xff) * 256 * 256;
		int date4 = (sport_data[4] & 0xff) * 256 * 256 * 256;
		long date = date1 + date2 + date3 + date4;
		startDate = TimeTool.getMillesDateStringWithSeconds(date);

		int date5 = sport_data[5] & 0xff;
		int date6 = (sport_data[6] & 0xff) * 256;
		int date7 = (sport_data[7] & 0xff) * 256 * 256;
		int date8 = (sport_data[8] & 0xff) * 256 * 256 * 256;
		long dates = date5 + date6 + date7 + date8;
		endDate = TimeTool.getMillesDateStringWithSeconds(dates);

		int tt1 = sport_data[9] & 0xff;
		int tt2 = sport_data[10] * 256;
		// Two-byte value: bytes 0x1E,0x00 give 30 + 0×256 = 30.
		targetTime = tt1 + tt2;
		int td1 = sport_data[11] & 0xff;
		int td2 = sport_data[12] * 256;
		targetDistance = td1 + td2;

		sporttype = sport_data[13];

		long walks1 = sport_data[14] & 0xff;
		long walks2 = (sport_data[15] & 0xff) * 256;
		long walks3 = (sport_data[16] & 0xff) * 256 * 256;
		long walks4 = (sport_data[17] & 0xff) * 256 * 256 * 256;
		steps = walks1 + walks2 + walks3 + walks4;

		long runt1 = sport_data[18] & 0xff;
		long runt2 = (sport_data[19] & 0xff) * 256;
		long runt3 = (sport_data[20] & 0xff) * 256 * 256;
		long runt4 = (sport_data[21] & 0xff) * 256 * 256 * 256;
		durations = runt1 + runt2 + runt3 + runt4;

		long rund1 = sport_data[22] & 0xff;
		long rund2 = (sport_data[23] & 0xff) * 256;
		long rund3 = (sport_data[24] & 0xff) * 256 * 256;
		long rund4 = (sport_data[25] & 0xff) * 256 * 256
				* 256;
		distance = rund1 + rund2 + rund3 + rund4;

		long runcarioe1 = sport_data[26] & 0xff;
		long runcarioe2 = (sport_data[27] & 0xff) * 256;
		long runcarioe3 = (sport_data[28] & 0xff) * 256 * 256;
		long runcarioe4 = (sport_data[29] & 0xff) * 256 * 256 * 256;
		calorie = runcarioe1 + runcarioe2 + runcarioe3 + runcarioe4;

		int fat1 = sport_data[30] & 0xff;
		int fat2 = (sport_data[31] & 0xff) * 256;
		fat = fat1 + fat2;

	}

	public ActiveSportsModel(Parcel parcel) {
		// Reads the SportsModel fields first, then this class's fields in exactly the order
		// writeToParcel writes them; changing either order shifts every later field.
		readParcel(parcel);
		status = parcel.readInt();
		startDate = parcel.readString();
		endDate = parcel.readString();
		targetTime = parcel.readInt();
		targetDistance = parcel.readInt();
		heartRate = parcel.readParcelable(HeartRate.class
				.getClassLoader());
		fat = parcel.readInt();
	}

	public ActiveSportsModel(JSONObject json) {
		JsonUtil ju = new JsonUtil(json);
		String title = ju.getString("title");
		// The title carries the target number plus its unit, so only one of targetDistance and
		// targetTime is set and the other stays 0.
		int target = MathTool.getDecimalByString(title);
		if (title.contains("公里")) {
			targetDistance = target;
		} else {
			targetTime = target;
		}
		steps = ju.getInt("step");
		// JSON distance is a decimal in kilometres and is stored ×1000; 2.5 becomes 2500, and
		// toString divides by 1000 again.
		distance = (long) (ju.getDouble("distance") * 1000);
		durations = ju.getInt("duration");
		calorie = ju.getInt("calorie");
		fat = ju.getInt("fat");
		startDate = TimeTool
				.getMillesDateStringWithSeconds(ju.getInt("startTime"));
		endDate = TimeTool
				.getMillesDateStringWithSeconds(ju.getInt("endTime"));

		JSONArray rate_array = ju.getJSONArray("heartRateArray");
		JSONArray speed_array = ju.getJSONArray("speedArray");

		// HeartRate is rebuilt from the parallel rate and speed arrays and stamped with the same
		// start date.
		heartRate = new HeartRate(startDate, rate_array, speed_array);
	}

	@Override
	public String toString() {
		JSONObject jsonObject = new JSONObject();
		String title;
		// A targetDistance of 0 means a time goal, so the title falls back to the minute unit.
		if (targetDistance == 0) {
			title = targetTime + "分钟";
		} else {
			title = targetDistance + "公里";
		}
		int percent;
		// The percent compares whole kilometres or whole minutes with the target. For example,
		// distance 2500 with target 5 gives getPercent(2, 5), and durations 1800 with targetTime
		// 30 gives getPercent(30, 30).
		if (targetDistance > 0) {
			percent = MathTool.getPercent(((int) distance / 1000),
					targetDistance);
		} else {
			percent = MathTool.getPercent((((int) durations) / 60), targetTime);
		}
		try {
			jsonObject.put("title", title);
			jsonObject.put("percent", percent);
			jsonObject.put("step", steps);
			jsonObject.put("distance", ((float) distance / 1000));
			jsonObject.put("duration", durations);
			jsonObject.put("calorie", calorie);
			// Dates are stored as strings, so they are parsed back to milliseconds and then
			// converted with JavaLongTimeToPHP before the int cast.
			jsonObject.put("startTime",
					(int) TimeTool.JavaLongTimeToPHP(TimeTool
							.getMilles(startDate)));
			jsonObject.put("endTime",
					(int) TimeTool.JavaLongTimeToPHP(TimeTool
							.getMilles(endDate)));
			jsonObject.put("fat", fat);

			int minHeartRate, maxHeartRate;
			float minSpeed, maxSpeed;
			{
				// heartRate must already be set, because its rates and speeds arrays are read
				// here. getMaxOrMin returns {min, max}.
				int[] rate_Min_Max = SearchSortTool.getMaxOrMin(heartRate.rates);
				minHeartRate = rate_Min_Max[0];
				maxHeartRate = rate_Min_Max[1];
				jsonObject.put("minHeartRate", minHeartRate);
				jsonObject.put("maxHeartRate", maxHeartRate);
			}
			{
				JSONArray heartRate_Array = new JSONArray();
				for (byte rate : heartRate.rates) {
					// Masking with 0xff writes each rate as an unsigned 0–255 number rather than a
					// signed byte.
					heartRate_Array.put(rate & 0xff);
				}
				jsonObject.put("heartRateArray", heartRate_Array);
			}
			{
				float[] speed_Min_Max = SearchSortTool.getMaxOrMin(heartRate.speeds);
				minSpeed = speed_Min_Max[0];
				maxSpeed = speed_Min_Max[1];
				jsonObject.put("minSpeed", minSpeed);
				jsonObject.put("maxSpeed", maxSpeed);
			}
			{
				JSONArray speed_Array = new JSONArray();
				for (float speed : heartRate.speeds) {
					speed_Array.put(speed);
				}
				jsonObject.put("speedArray", speed_Array);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	public static final Parcelable.Creator<ActiveSportsModel> CREATOR = new Creator<ActiveSportsModel>() {

		@Override
		public ActiveSportsModel[] newArray(int size) {
			return new ActiveSportsModel[size];
		}

		@Override
		public ActiveSportsModel createFromParcel(Parcel source) {
			return new ActiveSportsModel(source);
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(status);
		dest.writeString(startDate);
		dest.writeString(endDate);
		dest.writeInt(targetTime);
		dest.writeInt(targetDistance);
		// The nested HeartRate is read back in the Parcel constructor with its own class loader,
		// at the same position.
		dest.writeParcelable(heartRate, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeInt(fat);
	}
	
	/**
	 * Each model's toString output is parsed back into a JSONObject. A JSONException ends the
	 * loop, and the array built so far is returned.
	 */
	public static JSONArray getJSONArray(List<ActiveSportsModel> list){
		JSONArray jsonArray = new JSONArray();
		try {
			for (ActiveSportsModel model : list) {
				if (model.status==0) {
					continue;
				}
				JSONObject jo = new JSONObject(model.toString());
				jsonArray.put(jo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}

}
