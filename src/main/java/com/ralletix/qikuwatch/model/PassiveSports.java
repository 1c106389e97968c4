/*
 * Day summary of steps, duration, distance in metres and calories, plus a list of per-activity
 * items. It is built from server JSON (type 2), from a Parcel, or from a single item through
 * setPassiveSportsMore. toString writes the same JSON shape that the JSON constructor reads.
 * getJSONArray turns only type 1 summaries into that JSON for upload.
 */
package com.ralletix.qikuwatch.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralletix.qikuwatch.toolbox.JsonUtil;
import com.ralletix.qikuwatch.toolbox.TimeTool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 描述 被动运动数据
 */
public class PassiveSports implements Parcelable{
	public String sportDate;
	public int type;//type ==0 表示当前运动中的数据。type==1 表示历史运动的数据，type==2 表示同步到服务器的消息

	public long steps;
	public long durations;// 运动持续时间
	public long distances;// m
	public long carioles;
	
	List<PassiveSportsModel> sportsModels;
	
	public PassiveSports() {
		// Defaults to type 1, which getJSONArray treats as data still to be uploaded.
		type = 1;
		sportsModels = new ArrayList<PassiveSportsModel>();
	}
	
	public PassiveSports(Parcel parcel) {
		this.sportDate = parcel.readString();
		this.type =parcel.readInt();
		this.steps = parcel.readLong();
		this.durations =parcel.readLong();
		this.distances =parcel.readLong();
		this.carioles =parcel.readLong();
		// Reads the item list with PassiveSportsModel's class loader; it must match writeList in
		// writeToParcel.
		this.sportsModels = parcel.readArrayList(PassiveSportsModel.class.getClassLoader());
	}

	public PassiveSports (JSONObject jsonObject){
		try {
			JsonUtil jsonUtil = new JsonUtil(jsonObject);
			type = 2;
			steps = jsonUtil.getInt("totalStep");
			// totalDistance is converted to metres, for example 1.25 becomes 1250. time is in
			// seconds and is multiplied by 1000 before formatting.
			distances = (long) (jsonUtil.getDouble("totalDistance")*1000);
			carioles = jsonUtil.getInt("totalCalorie");
			sportDate = TimeTool.getMillesDateStringWithMilles(jsonUtil.getLong("time")*1000);
			JSONArray sport_Array = jsonUtil.getJSONArray("sports");
			sportsModels = new ArrayList<PassiveSportsModel>();
			for(int index=0;index < sport_Array.length();index++){
				PassiveSportsModel item = new PassiveSportsModel(sport_Array.getJSONObject(index));
				// Sleep items are dropped, so durations adds up only the kept items. If parsing
				// throws before the list is created, sportsModels stays null.
				if(item.sporttype == SportsModel.SportType.Sleep){//跳过类型为5的记录
					continue;
				}
				sportsModels.add(item);
				durations += item.durations;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void addPassiveSportItem(PassiveSportsModel model){
		sportsModels.add(model);
	}
	
	public List<PassiveSportsModel> getPassiveSportItems(){
		return sportsModels;
	}


	/**
	 * Copies the item's totals and date. type becomes 0 only when the date is today; otherwise it
	 * keeps its earlier value, which is 1 from the no-argument constructor.
	 */
	public void setPassiveSportsMore(PassiveSportsModel model){
		sportDate = model.time;
		if(TimeTool.getYearMonthDay().equals(TimeTool.getYearMonthDay(sportDate))){
			type = 0;
		}
		steps =(model.steps);
		durations =(model.durations);
		distances = (model.distance);
		carioles =(model.calorie);
	}
	
	public static JSONArray getJSONArray(List<PassiveSports> data) {
		JSONArray dataArray = new JSONArray();
		try {
			for (PassiveSports e : data) {
				// Types 0 and 2 are skipped. Each kept entry is reparsed from its toString JSON.
				if(e.type == 0 || e.type == 2){//今天当前运动的数据不同步,历史运动的数据已经同步，
					continue;
				}
				JSONObject jsonObject = new JSONObject(e.toString());
				dataArray.put(jsonObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dataArray;
	}

@Override
public String toString() {
	JSONObject jsonObject=null;
	try {
        JSONArray jsonArray = new JSONArray();
        jsonObject = new JSONObject();
        jsonObject.put("totalStep", steps);
        // Converts metres back to kilometres as a float, for example 1250 becomes 1.25.
        jsonObject.put("totalDistance", distances/1000.0f);
        jsonObject.put("totalCalorie", carioles);
        // Converts the date string to milliseconds and then through JavaLongTimeToPHP, cast to
        // int. Each item's time below is converted the same way.
        jsonObject.put("time", (int)TimeTool.JavaLongTimeToPHP(TimeTool.getMilles(sportDate)));
        List<PassiveSportsModel> modelList = getPassiveSportItems();
        for (PassiveSportsModel item : modelList) {
			JSONObject tmpObject = new JSONObject();
			tmpObject.put("time",(int)TimeTool.JavaLongTimeToPHP(TimeTool.getMilles(item.time)));
			tmpObject.put("type", item.sporttype);
			tmpObject.put("duration", item.durations);
			tmpObject.put("calorie", item.calorie);
			jsonArray.put(tmpObject);
		}
        jsonObject.put("sports", jsonArray);
    } catch (JSONException e) {
        e.printStackTrace();
    }
    return jsonObject.toString();
}
@Override
public int describeContents() {
	return 0;
}
@Override
public void writeToParcel(Parcel dest, int flags) {
	dest.writeString(this.sportDate);
	dest.writeInt(this.type);
	dest.writeLong(this.steps);
	dest.writeLong(this.durations);
	dest.writeLong(this.distances);
	dest.writeLong(this.carioles);
	dest.writeList(this.sportsModels);
}

public static final Parcelable.Creator<PassiveSports> CREATOR = new Parcelable.Creator<PassiveSports>(){

	@Override
	public PassiveSports createFromParcel(Parcel source) {
		return new PassiveSports(source);
	}

	@Override
	public PassiveSports[] newArray(int size) {
		return new PassiveSports[size];
	}
	
};
}
