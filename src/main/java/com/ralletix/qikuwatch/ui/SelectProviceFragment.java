/*
 * Loads provinces and their cities from the city.json asset, lists the provinces, and hands the
 * tapped province to the host activity. initData wraps the view in a ProgressLayout, then runs an
 * AsyncQueryTask. In that task, onPrepareExecute shows the progress view, onStartExecute reads the
 * asset and parses it with parseCityJson, and onCompleteExecute binds the result to mListView and
 * shows the content. initEvent disables pull-to-refresh and forwards clicks to the listener
 * captured in onAttach, if the activity implements onSelectProviceListener.
 */
package com.ralletix.qikuwatch.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import butterknife.InjectView;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.adapter.CommAdapter;
import com.ralletix.qikuwatch.adapter.CommViewHolder;
import com.ralletix.qikuwatch.base.BaseFragment;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.model.CityModel;
import com.ralletix.qikuwatch.model.CityModel.CitySubModel;
import com.ralletix.qikuwatch.toolbox.AssetUtil;
import com.ralletix.qikuwatch.toolbox.AsyncQueryTask;
import com.ralletix.qikuwatch.toolbox.JsonUtil;
import com.ralletix.qikuwatch.widget.ProgressLayout;
import com.ralletix.qikuwatch.widget.XListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectProviceFragment extends BaseFragment{

	@InjectView(R.id.xlist_common_list)
	XListView mListView;
	/**
	 * Assigned in initData from getView(), so it is null before then; the task callbacks depend on
	 * it.
	 */
	ProgressLayout mProgressLayout;
	onSelectProviceListener mSelectProviceListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof onSelectProviceListener) {
			mSelectProviceListener = (onSelectProviceListener)activity;
		}
	}

	@Override
	public View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.common_progress_list, null);
	}

	@Override
	public void initData() {
		mProgressLayout = ProgressLayout.getProgressLayout(getView());
		new AsyncQueryTask<ArrayList<CityModel>>() {

			@Override
			public void onPrepareExecute() {
				super.onPrepareExecute();
				mProgressLayout.showProgress();
			}

			@Override
			public ArrayList<CityModel> onStartExecute() {
				String data = AssetUtil.getTextStreamFromAsset(getActivity().getApplicationContext(),"city.json");
				return parseCityJson(data);
			}

			@Override
			public void onCompleteExecute(ArrayList<CityModel> result) {
				// A parse failure still arrives here, as an empty or partial list, so the progress
				// view is replaced by that list rather than by an error.
				CommAdapter<CityModel> adapter = new CommAdapter<CityModel>(getActivity(),result,R.layout.widget_selectcity_item) {

					@Override
					public void convert(CommViewHolder helper, CityModel item) {
						helper.setText(R.id.tv_selectcity_item_cityname, item.getProviceName());
					}
				};
				mListView.setAdapter(adapter);
				mProgressLayout.showContent();
			}
		}.start();;
	}

	@Override
	public void initEvent() {
		mListView.setPullRefreshEnable(false);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The row item is the full CityModel, including its parsed city list, so the
				// listener receives the province's sub-cities along with its name.
				CityModel model = (CityModel) mListView.getAdapter().getItem(position);
				if (mSelectProviceListener!=null) {
					mSelectProviceListener.onSelectProvice(model);
				}
			}
		});
	}

	/**
	 * Expects a JSON array of provinces, each with name, citycode, cityweathercode and a citys
	 * array whose entries carry city, citycode and cityweathercode; for example
	 * [{"name":"A","citycode":"c1","cityweathercode":"w1","citys":[{"city":"B","citycode":"c2","cityweathercode":"w2"}]}]
	 * yields one CityModel named A holding one CitySubModel named B.
	 */
	private ArrayList<CityModel> parseCityJson(String jsonstr){
		ArrayList<CityModel> cityArrays = new ArrayList<CityModel>();
		JSONArray jsonArray;
		String jsonName = "json";
		try {
			Debugger.d(jsonName, "get json object");
			jsonArray = new JSONArray(jsonstr);
			for (int i = 0; i < jsonArray.length(); i++) {
				JsonUtil jsonUtil = new JsonUtil(jsonArray.getJSONObject(i));
				CityModel cityModel = new CityModel();
				cityModel.setProviceName(jsonUtil.getString("name"));
				cityModel.setCitycode(jsonUtil.getString("citycode"));
				cityModel.setCityweathercode(jsonUtil.getString("cityweathercode"));
				JSONArray subCityarray = jsonUtil.getJSONArray("citys");

				ArrayList<CitySubModel> subCitys = new ArrayList<CityModel.CitySubModel>();
				for (int j = 0; j < subCityarray.length(); j++) {
					CitySubModel subCity = new CitySubModel();
					JsonUtil subJsonUtil = new JsonUtil(subCityarray.getJSONObject(j));
					subCity.setSubcityname(subJsonUtil.getString("city"));
					subCity.setSubcitycode(subJsonUtil.getString("citycode"));
					subCity.setSubweathercode(subJsonUtil.getString("cityweathercode"));
					subCitys.add(subCity);
				}

				cityModel.setCitys(subCitys);
				cityArrays.add(cityModel);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Debugger.d(jsonName, "parse json object exception:"+e.getMessage());
		}
		return cityArrays;
	}

	public interface onSelectProviceListener{

		public void onSelectProvice(CityModel province);
	}
}
