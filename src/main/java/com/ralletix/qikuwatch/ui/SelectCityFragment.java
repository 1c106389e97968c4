/*
 * Lists the sub-cities passed in the fragment arguments under the key "citys" and reports the
 * tapped one to the host activity. onAttach keeps the activity as the listener only when it
 * implements onSelectCityListener. initData binds the list to mListView through a CommAdapter that
 * fills each row's name. initEvent turns off pull-to-refresh and hands clicked items to the
 * listener. The fragment needs an arguments Bundle, since initData reads getArguments() without a
 * null check.
 */
package com.ralletix.qikuwatch.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;

import butterknife.InjectView;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.adapter.CommAdapter;
import com.ralletix.qikuwatch.adapter.CommViewHolder;
import com.ralletix.qikuwatch.base.BaseFragment;
import com.ralletix.qikuwatch.model.CityModel.CitySubModel;
import com.ralletix.qikuwatch.widget.XListView;

import java.util.ArrayList;

public class SelectCityFragment extends BaseFragment{

	@InjectView(R.id.xlist_common_list)
	XListView mListView;

	/**
	 * Null when the host activity does not implement onSelectCityListener; clicks are then
	 * dropped.
	 */
	onSelectCityListener mCityListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof onSelectCityListener) {
			mCityListener = (onSelectCityListener)activity;
		}
	}

	@Override
	public View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the layout root's params are not resolved against
		// container and the view is not attached here.
		return inflater.inflate(R.layout.common_listlayout, null);
	}

	@Override
	public void initData() {
		@SuppressWarnings("unchecked")
		ArrayList<CitySubModel> citys = getArguments().getParcelableArrayList("citys");


		CommAdapter<CitySubModel> adapter = new CommAdapter<CitySubModel>(getActivity(),citys,R.layout.widget_selectcity_item) {
			@Override
			public void convert(CommViewHolder helper, CitySubModel item) {
				ImageView locationMark = helper.getView(R.id.iv_selectcity_item_icon);
				// Hidden on every row, leaving only the city name visible.
				locationMark.setVisibility(View.GONE);
				helper.setText(R.id.tv_selectcity_item_cityname, item.getSubcityname());
			}
		};
		mListView.setAdapter(adapter);
	}

	@Override
	public void initEvent() {	
		mListView.setPullRefreshEnable(false);
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CitySubModel city = (CitySubModel) mListView.getAdapter().getItem(position);
				if (mCityListener!=null) {
					mCityListener.onSelectCity(city);
				}
			}
		});
	}

	public interface onSelectCityListener{

		public void onSelectCity(CitySubModel city);
	}
}
