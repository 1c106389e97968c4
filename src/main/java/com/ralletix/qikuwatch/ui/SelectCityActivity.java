/*
 * Lets the user pick a province and then a city from two stacked fragments, and returns the choice
 * to the caller. initView builds the layout and title bar, and initData adds the province list and
 * a fresh WeatherCityModel. onSelectProvice records the province and layers a city list over it;
 * onSelectCity fills in the city fields and finishes with RESULT_OK and a "model" extra. The back
 * key and the title's back button both call onBackEventClick, which uses reback to choose between
 * returning to the province list and closing.
 */
package com.ralletix.qikuwatch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import butterknife.ButterKnife;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.base.BaseActivity;
import com.ralletix.qikuwatch.model.CityModel;
import com.ralletix.qikuwatch.model.WeatherCityModel;
import com.ralletix.qikuwatch.pub.CommonTitleBar;

import java.util.ArrayList;

public class SelectCityActivity extends BaseActivity implements
        SelectProviceFragment.onSelectProviceListener, SelectCityFragment.onSelectCityListener {

    /**
     * Gets the province first and then the city name, city code and weather code; this one
     * instance is what gets returned.
     */
    private WeatherCityModel weatherCityModel;

    private FragmentManager manager;
    /**
     * Counts the city lists shown over the province list; 0 means the province list is on top.
     */
    private int reback = 0;
    private SelectProviceFragment mProviceFragment;

    @Override
    public void initView() {
        setContentView(R.layout.widget_selectcity);
        ButterKnife.inject(this);
        CommonTitleBar.addLeftBackAndMidTitle(this, 0,
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackEventClick();
                    }
                }, getString(R.string.widget_selectcity_title));
    }

    @Override
    public void initData() {
        manager = getSupportFragmentManager();
        mProviceFragment = new SelectProviceFragment();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.frame_fragment_container, mProviceFragment);
        // This first back-stack entry is the one that popBackStack(0, 0) keeps.
        transaction.addToBackStack(null);
        transaction.commit();

        weatherCityModel = new WeatherCityModel();

    }

    @Override
    public void initEvent() {
    }

    @Override
    public void onSelectCity(CityModel.CitySubModel city) {
        weatherCityModel.setCity(city.getSubcityname());
        weatherCityModel.setCitycode(city.getSubcitycode());
        weatherCityModel.setCityweathercode(city.getSubweathercode());
        // The result reuses the launching intent, so its original extras travel back along with
        // "model".
        Intent data = getIntent();
        data.putExtra("model", weatherCityModel);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onSelectProvice(CityModel model) {
        weatherCityModel.setProvice(model.getProviceName());
        ArrayList<CityModel.CitySubModel> citys = model.getCitys();
        SelectCityFragment cityFragment = new SelectCityFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("citys", citys);
        cityFragment.setArguments(bundle);
        FragmentTransaction transaction = manager.beginTransaction();
        // The hide is committed on its own and is not on the back stack, so popping the city list
        // does not show the province list again; onBackEventClick shows it explicitly.
        transaction.hide(mProviceFragment).commit();

        // 管理返回栈试反向操作。
        transaction = manager.beginTransaction();
        transaction.add(R.id.frame_fragment_container, cityFragment);

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commit();
        // For example, one province choice makes reback 1. The first back press returns to the
        // provinces and sets it to 0, and the second closes the screen.
        reback++;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackEventClick();
            // Returning true stops the default back handling from popping or finishing by itself.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onBackEventClick() {
        if (reback == 0) {
            finish();
        } else {
            reback--;

            FragmentTransaction transaction = manager.beginTransaction();
            transaction.show(mProviceFragment);
            transaction.commit();

            // Pops every back-stack entry above the one with identifier 0, which is the province
            // entry from initData, so the city list is removed.
            manager.popBackStack(0, 0);
        }
    }
}
