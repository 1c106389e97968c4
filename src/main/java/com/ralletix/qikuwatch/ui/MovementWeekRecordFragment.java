/*
 * Shows one week of sport statistics: animated totals for steps, distance and calories, plus one
 * list row per sport type. The week is kept as the offset mWeekIndex, where 0 is the week shown
 * first and negative values are earlier weeks. That offset becomes a SportsModel.Date, whose start
 * and end dates fill the title and bound a GET to exercise/sportCount. Each reply is parsed into
 * PassiveSports and handed to onUIChanged, which stops the running counters before it starts new
 * ones. The arrows and the activity-result callback always set the title first and then fetch.
 */
package com.ralletix.qikuwatch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.adapter.CommAdapter;
import com.ralletix.qikuwatch.adapter.CommViewHolder;
import com.ralletix.qikuwatch.base.BaseFragment;
import com.ralletix.qikuwatch.base.DigitalfontTextView;
import com.ralletix.qikuwatch.model.PassiveSports;
import com.ralletix.qikuwatch.model.PassiveSportsModel;
import com.ralletix.qikuwatch.model.SportsModel;
import com.ralletix.qikuwatch.model.UpdateCountDownTimer;
import com.ralletix.qikuwatch.pub.ApiBuilder;
import com.ralletix.qikuwatch.pub.CommonPrompt;
import com.ralletix.qikuwatch.pub.RequestWrapper;
import com.ralletix.qikuwatch.pub.ResponseResult;
import com.ralletix.qikuwatch.pub.ResponseResultCode;
import com.ralletix.qikuwatch.toolbox.MathTool;
import com.ralletix.qikuwatch.toolbox.TimeTool;
import com.ralletix.qikuwatch.widget.ProgressLayout;
import com.ralletix.qikuwatch.widget.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 周统计fragement
 * */
public class MovementWeekRecordFragment extends BaseFragment implements
        LocalServiceAcitivity.onActivityResultCallback {
    /**total calories*/
    @InjectView(R.id.record_dacal)
    DigitalfontTextView record_dacal;
    @InjectView(R.id.movement_today_k)
    TextView mKUnitTextView;
    @InjectView(R.id.tv_sportstists_date)
    TextView record_date;
    /** total distance */
    @InjectView(R.id.record_distance)
    DigitalfontTextView record_distance;
    /**stepCount total*/
    @InjectView(R.id.record_steps)
    DigitalfontTextView record_steps;
    /**xlist items */
    @InjectView(R.id.xlist_common_list)
    XListView mListView;
    /**
     * Built from the first non-empty result and reused after that; later results swap its data
     * through notifyDataSetChanged.
     */
    private CommAdapter<PassiveSportsModel> mAdapter;
    /**
     * Found from the root view in initData; setAdapter switches it to its content state.
     */
    ProgressLayout mProgressLayout;
    /**
     * The arrows lower this without limit but raise it only while it is below 0, so arrow clicks
     * never go past the week shown first.
     */
    private int mWeekIndex = 0;
    private SportsModel.Date mDate;
    /**
     * Created on the first request and reused for every later one.
     */
    private RequestWrapper mRequestWrapper;
    /**
     * Each timer counts one total up into its view; a timer is stopped and nulled before a new one
     * is made, so two never write to the same view.
     */
    private UpdateCountDownTimer mStepCountDownTimer;
    private UpdateCountDownTimer mCarioleCountDownTimer;
    private UpdateCountDownTimer mDistanceCountDownTimer;
    @Override
    public View initView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A null root inflates the layout without attaching it; the container is left for the
        // fragment machinery to attach to.
        return inflater.inflate(R.layout.movement_sportstatistics_main,null);
    }

    @Override
    public void initData() {
        // The progress layout must be found before any load, because setAdapter calls showContent
        // on it.
        mProgressLayout = ProgressLayout.getProgressLayout(getView());
        // Offset 0 is the starting week; the title is set at once, before the request returns.
        mDate = new SportsModel.Date(0);
        onWeekUIChanged(mDate);
        getWeekRecords(mDate);
        
    }

    @Override
    public void initEvent() {
        // Both pull gestures are off, so the list changes only when a week loads.
        mListView.setPullLoadEnable(false);
        mListView.setPullRefreshEnable(false);
    }

    @Override
    public void onActivityCallback(int requestCode, Intent data) {
        // reload the week that contains the returned date
        if (mStepCountDownTimer != null) {
            mStepCountDownTimer.stop();
            mStepCountDownTimer = null;
        }
        if (mCarioleCountDownTimer != null) {
            mCarioleCountDownTimer.stop();
            mCarioleCountDownTimer = null;
        }
        if (mDistanceCountDownTimer != null) {
            mDistanceCountDownTimer.stop();
            mDistanceCountDownTimer = null;
        }
        // Needs a non-null Intent with a "date" extra. mWeekIndex is set from that date's offset
        // before onWeekUIChanged reads it, so the title prefix matches. mDate is left as it was;
        // the arrows rebuild from mWeekIndex alone.
        String date = data.getStringExtra("date");
        mWeekIndex = SportsModel.Date.computeDateOffsetWithyyyyMMdd(date);
        SportsModel.Date myDate =new SportsModel.Date(date);
        onWeekUIChanged(myDate);
        getWeekRecords(myDate);
    }
    
    @Override
    public void onDestroyView() {
        // Stopping the counters here keeps them from writing into views that have been torn down.
        super.onDestroyView();
        if (mStepCountDownTimer != null) {
            mStepCountDownTimer.stop();
            mStepCountDownTimer = null;
        }
        if (mCarioleCountDownTimer != null) {
            mCarioleCountDownTimer.stop();
            mCarioleCountDownTimer = null;
        }
        if (mDistanceCountDownTimer != null) {
            mDistanceCountDownTimer.stop();
            mDistanceCountDownTimer = null;
        }
    }
    /**prev click*/
    @OnClick(R.id.iv_sportstists_previous)
    @Optional
    public void onPreviousWeekClick() {
        // There is no lower bound, so any earlier week can be requested.
        mWeekIndex--;
        mDate = new SportsModel.Date(mWeekIndex);
        onWeekUIChanged(mDate);
        getWeekRecords(mDate);
    }
    /**next click*/
    @OnClick(R.id.iv_sportstists_next)
    @Optional
    public void onNextWeekClick() {
        // At offset 0 the click does nothing: the title is unchanged and no request is sent.
        if (mWeekIndex < 0) {
            mWeekIndex++;
            mDate = new SportsModel.Date(mWeekIndex);
            onWeekUIChanged(mDate);
            getWeekRecords(mDate);
        }
    }
    /***
     * get the week date's string with yyyy-MM-dd
     * */
    private void getWeekRecords(SportsModel.Date date){
        
        // Month and day are padded to two digits and the year is not, so month 3 and day 5 become
        // "-03-05".
        String start =  String.format("%d-%02d-%02d", date.sYear, date.sMonth,
                date.sDay);
        String end =  String.format("%d-%02d-%02d", date.eYear, date.eMonth,
                date.eDay);
        getWeekRecords(start,end);
    }
    /**
     * param start start date
     * param end end date
     * */
    private void getWeekRecords(String start, String end) {
        showLoadingDialog(CommonPrompt.getNetworkLoading());
        if (mRequestWrapper == null) {
            mRequestWrapper = new RequestWrapper(getActivity());
        }
        // The start gets 00:00:00 and the end gets 23:59:59, so the whole last day is included.
        // getMilles gives milliseconds; JavaLongTimeToPHP converts them and the result is cut to
        // int before it is sent as a decimal string.
        int startSeconds = (int) TimeTool.JavaLongTimeToPHP(TimeTool.getMilles(start
                + " 00:00:00"));
        int endSeconds = (int) TimeTool.JavaLongTimeToPHP(TimeTool.getMilles(end
                + " 23:59:59"));
        Map<String, String> params = new HashMap<String, String>();
        params.put("startTime", "" + startSeconds);
        params.put("endTime", "" + endSeconds);
        final String request_url = ApiBuilder.buildParaMapToRequestURL(
                "exercise/sportCount", params);
        mRequestWrapper.doGet(request_url,
                new RequestWrapper.WrapperResponseListener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject t) {
                        ResponseResult re = ResponseResult.buildResponse(t);
                        // Only an Ok code updates the screen. With any other code the dialog is
                        // hidden and the previous week's totals and list stay shown.
                        if (re._code == ResponseResultCode.Ok) {
                            try {
                                JSONObject jsonObject = t.getJSONObject("data");
                                PassiveSports passiveSports = new PassiveSports(jsonObject);
                                onUIChanged(passiveSports);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A reply whose data can't be parsed is shown like an empty week,
                                // with "--" placeholders.
                                onUIChanged(null);
                            }

                        }
                        hideLoadingDialog();
                    }

                }, new RequestWrapper.WrapperErrorListener() {

                    @Override
                    public void onErrorResponse(String jsonError) {
                        // On a network error the dialog is hidden and the error text is shown as a
                        // toast; the views keep their old values.
                        hideLoadingDialog();
                        showToast(jsonError,Toast.LENGTH_SHORT);
                    }
                });

    }
    /**
     * set the week's date string to title
     * */
    private void onWeekUIChanged(SportsModel.Date date) {
        // Start month 3, day 5 and end month 3, day 11 give "(03.05 - 03.11)".
        String date_week =  String.format("(%02d.%02d - %02d.%02d)",  date.sMonth,
                date.sDay, date.eMonth, date.eDay);
        // The check reads mWeekIndex and not the date argument, so callers must update the index
        // before calling this.
        if (mWeekIndex==0) {
            record_date.setText("本周"+date_week);
        }else {
            record_date.setText(date_week);
        }
        
    }
    /**if no data,new a empty items*/
    private List<PassiveSportsModel> getEmptyPassiveSportItems(){
        // Skipping i == 4 gives five placeholder rows with sporttype 1, 2, 3, 4 and 6; type 5 is
        // left out.
        List<PassiveSportsModel> items =  new ArrayList<PassiveSportsModel>();
        for (int i = 0; i < 6; i++) {
            if (i != 4) {
                PassiveSportsModel model = new PassiveSportsModel();
                model.sporttype = i + 1;
                items.add(model);
            }

        }
        return items;
    }
    /**when data is getting,set value to ui controls*/
    public void onUIChanged(PassiveSports passiveSports) {
        // The counters of the week shown before stop first, so they don't write over this one.
        if (mStepCountDownTimer != null) {
            mStepCountDownTimer.stop();
            mStepCountDownTimer = null;
        }
        if (mCarioleCountDownTimer != null) {
            mCarioleCountDownTimer.stop();
            mCarioleCountDownTimer = null;
        }
        if (mDistanceCountDownTimer != null) {
            mDistanceCountDownTimer.stop();
            mDistanceCountDownTimer = null;
        }
        // A null result and an empty item list are treated the same. The adapter is refreshed only
        // if a real result has already built it, and showContent is not called on this path.
        if (passiveSports == null
                || passiveSports.getPassiveSportItems().size() <= 0) {
            // 走路计数
            record_steps.setText("--");
            // 1.计算总距离
            record_distance.setText("--");
            // 2.卡路里
            record_dacal.setText("--");
            if (mAdapter!=null) {
                mAdapter.notifyDataSetChanged(getEmptyPassiveSportItems());
            }

            return;
        }
        // 走路计数
        mStepCountDownTimer = new UpdateCountDownTimer(record_steps,
                passiveSports.steps);
        mStepCountDownTimer.start();
        // 1.计算总距离

        float distance = passiveSports.distances / 1000.0f;
        if (distance > 1) {
            mDistanceCountDownTimer = new UpdateCountDownTimer(
                    record_distance, MathTool.getDecimal(1, distance));
        } else {
            mDistanceCountDownTimer = new UpdateCountDownTimer(
                    record_distance, MathTool.getDecimal(3, distance));
        }
        mDistanceCountDownTimer.start();

        // Above 10000, calories are divided by 1000 and shown with movement_daka, so 12500 shows
        // 12.5. Otherwise the value is rounded to a whole number with movement_ka, so 9876.4 shows
        // 9876.
        if (passiveSports.carioles > 10000) {
            mKUnitTextView.setText(getString(R.string.movement_daka));
            mCarioleCountDownTimer = new UpdateCountDownTimer(record_dacal,
                    MathTool.getDecimal(1, passiveSports.carioles / 1000.0f));

        } else {
            mKUnitTextView.setText(getString(R.string.movement_ka));
            mCarioleCountDownTimer = new UpdateCountDownTimer(record_dacal,
                    Math.round(passiveSports.carioles));

        }
        mCarioleCountDownTimer.start();
        // 3. 计算每个运动数据
        setAdapter(passiveSports);
    }

    /***
     * set the xlist data to ui
     * */
    private void setAdapter(PassiveSports passiveSports) {
        // The null check matters only for direct callers; onUIChanged reaches this only with a
        // non-empty result.
        if (passiveSports != null) {
            // The items are copied into a new list, so the adapter holds its own list rather than
            // the model's.
            List<PassiveSportsModel> tmp = new ArrayList<PassiveSportsModel>();
            tmp.addAll(passiveSports.getPassiveSportItems());
            if (mAdapter == null) {
                // convert fills each row with the icon for the item's sport type, its duration and
                // its calories.
                mAdapter = new CommAdapter<PassiveSportsModel>(getActivity(),
                        tmp, R.layout.movement_sportstatistics_item) {

                    @Override
                    public void convert(CommViewHolder helper,
                            PassiveSportsModel item) {
                        helper.setImageResource(
                                R.id.iv_movement_sportstatistics_item_status,
                                SportsModel.SportType.getSportType(mContext,item.sporttype));
                        // The long literal makes the multiplication run in long arithmetic, so
                        // large durations do not overflow int.
                        String len = TimeTool
                                .calculateHourMintueWithUnit(item.durations * 1000L);
                        helper.setText(
                                R.id.iv_movement_sportstatistics_item_datelen,
                                len);

                        // The same 1000 split as the totals: calorie 1500 gives 1.5 with
                        // movement_today_cairole, and 800 gives 800 with movement_today_cairole_k.
                        float cal = item.calorie / 1000.0f;
                        if (cal > 1) {
                            helper.setText(
                                    R.id.tv_movement_sportstatistics_item_ka,
                                    MovementWeekRecordFragment.this.getString(
                                            R.string.movement_today_cairole,
                                            cal));
                        } else {
                            helper.setText(
                                    R.id.tv_movement_sportstatistics_item_ka,
                                    MovementWeekRecordFragment.this.getString(
                                            R.string.movement_today_cairole_k,
                                            Math.round(item.calorie)));
                        }
                    }

                }; 
                // The list gets its adapter only once, on the first non-empty week.
                mListView.setAdapter(mAdapter);
            } else {
                // For later weeks the existing adapter takes the new copied list in place of the
                // old one.
                mAdapter.notifyDataSetChanged(tmp);
            }
            // This is the only place showContent is called, so the content state appears once the
            // first week's list is set.
            mProgressLayout.showContent();        
        }
    }

}
