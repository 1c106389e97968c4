/*
 * Shows one day's exercise totals and a per-sport breakdown as a page inside the detail pager.
 * Data reaches mPassiveSports from two places: the hosting activity through setAdapterData, and a
 * server request that onActivityCallback starts after a date is picked. onUiChanged renders
 * whatever is stored there. With items, it animates steps, distance and calories through count
 * timers and fills the list; without items, it shows dashes and placeholder rows. It runs from
 * initEvent and each time the page becomes visible, and it returns early while the views are
 * unbound.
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
import com.ralletix.qikuwatch.widget.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MovementDayRecordFragment extends BaseFragment implements LocalServiceAcitivity.onActivityResultCallback {

    @InjectView(R.id.record_dacal)
    DigitalfontTextView record_dacal;

    @InjectView(R.id.record_steps)
    DigitalfontTextView record_steps;

    @InjectView(R.id.movement_today_k)
    TextView mKUnitTextView;

    @InjectView(R.id.record_time)
    TextView mDateTextView;

    @InjectView(R.id.record_distance)
    DigitalfontTextView record_distance;

    @InjectView(R.id.xlist_common_list)
    XListView mListView;

    private CommAdapter<PassiveSportsModel> mAdapter;
    /**
     * Shared state: written by setAdapterData and by the request callbacks, and read only by
     * onUiChanged and setAdapter.
     */
    private PassiveSports mPassiveSports;
    /**
     * There is one animation timer per figure. Each must be stopped before its field is dropped,
     * or it keeps writing to its text view.
     */
    private UpdateCountDownTimer mStepCountDownTimer;
    private UpdateCountDownTimer mCarioleCountDownTimer;
    private UpdateCountDownTimer mDistanceCountDownTimer;
    private RequestWrapper mRequestWrapper;


    @Override
    public View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout parameters are not applied here.
        return inflater.inflate(R.layout.movement_record, null);
    }

    @Override
    public void initData() {
        // The list only displays the breakdown, so pull-to-refresh, load-more and the dividers are
        // switched off.
        mListView.setPullLoadEnable(false);
        mListView.setPullRefreshEnable(false);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
    }

    @Override
    public void initEvent() {
        onUiChanged();
    }

    @Override
    public void onDestroyView() {
        // Stop the count animations started in onUiChanged so that none of them outlives the
        // views. The adapter goes with its list view, so a new view gets one of its own.
        super.onDestroyView();
        mAdapter = null;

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

    @Override
    public void onActivityCallback(int requestCode, Intent data) {

        // The old animations are stopped before the new day loads, so they cannot overwrite the
        // figures that the response brings.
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

        // Expects a non-null result carrying a "date" extra. The label keeps the part before the
        // first space, with dashes turned into dots.
        String date = data.getStringExtra("date");
        String d = date.split(" ")[0].replace("-", ".");
        mDateTextView.setText(d);

        // The same value is passed as both bounds, so the request covers a single day.
        getDayRecord(date, date);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The pager calls this when pages change, possibly before the views exist. The null check
        // in onUiChanged covers that case.
        if (isVisibleToUser) {
            onUiChanged();
        }
    }

    /**
     * Only stores the data. It is shown when onUiChanged next runs with bound views.
     */
    public void setAdapterData(PassiveSports passiveSports) {
        mPassiveSports = passiveSports;
    }

    private void onUiChanged() {

        if (mDateTextView == null) {
            return;
        }

        // An empty item list is treated like no data at all.
        if (mPassiveSports != null && mPassiveSports.getPassiveSportItems().size() > 0) {
            String date = mPassiveSports.sportDate.split(" ")[0].replace("-", ".");
            mDateTextView.setText(date);

            mStepCountDownTimer = new UpdateCountDownTimer(this.record_steps, mPassiveSports.steps);
            mStepCountDownTimer.start();

            // For example, distances 2500 gives 2.5, which is over 1, so MathTool.getDecimal gets
            // 1. A value of 800 gives 0.8 and gets 3. Exactly 1000 gives 1.0, which is not over 1,
            // so it takes the 3 branch.
            float distance = mPassiveSports.distances / 1000.0F;
            if (distance > 1L) {
                mDistanceCountDownTimer = new UpdateCountDownTimer(record_distance, MathTool.getDecimal(1, distance));
            } else {
                mDistanceCountDownTimer = new UpdateCountDownTimer(record_distance, MathTool.getDecimal(3, distance));
            }
            mDistanceCountDownTimer.start();

            // For example, 12000 shows movement_daka with getDecimal(1, 12.0). A value of 8000
            // keeps movement_ka and animates the rounded 8000.
            if (mPassiveSports.carioles > 10000) {
                mKUnitTextView.setText(getString(R.string.movement_daka));
                mCarioleCountDownTimer = new UpdateCountDownTimer(record_dacal, MathTool.getDecimal(1, (float) mPassiveSports.carioles / 1000));
            } else {
                mKUnitTextView.setText(getString(R.string.movement_ka));
                mCarioleCountDownTimer = new UpdateCountDownTimer(record_dacal, Math.round(mPassiveSports.carioles));
            }
            mCarioleCountDownTimer.start();

            setAdapter();
        } else {
            // The date label is left alone here, so a date set by onActivityCallback stays
            // visible.
            this.record_steps.setText("--");
            this.record_distance.setText("--");
            this.record_dacal.setText("--");

            // With no adapter yet, the list just stays empty.
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged(getEmptyPassiveSportItems());
            }
        }
    }

    private void setAdapter() {
        if (mListView == null) {
            return;
        }

        // Copies the list so that removing the summary row leaves mPassiveSports' own list intact.
        // get(0) is safe because onUiChanged only calls this with items present.
        List<PassiveSportsModel> tmp = new ArrayList<>();
        tmp.addAll(mPassiveSports.getPassiveSportItems());

        if (tmp.get(0).sporttype == SportsModel.SportType.All) {
            tmp.remove(0);
        }

        // The adapter is created once per view and later handed new lists. onDestroyView clears
        // it, so a recreated list view gets a fresh adapter.
        if (mAdapter == null) {

            mAdapter = new CommAdapter<PassiveSportsModel>(getActivity(), tmp, R.layout.movement_sportstatistics_item) {

                @Override
                public void convert(CommViewHolder helper, PassiveSportsModel item) {

                    helper.setImageResource(R.id.iv_movement_sportstatistics_item_status,
                            SportsModel.SportType.getSportType(mContext, item.sporttype));

                    // durations is scaled by 1000 before TimeTool formats it.
                    String len = TimeTool.calculateHourMintueWithUnit(item.durations * 1000L);
                    helper.setText(R.id.iv_movement_sportstatistics_item_datelen, len);

                    float cal = item.calorie / 1000f;
                    // For example, calorie 2500 shows 2.5 through movement_today_cairole. A value
                    // of 600 shows the rounded 600 through movement_today_cairole_k. Exactly 1000
                    // falls to the second branch.
                    if (cal > 1L) {
                        helper.setText(R.id.tv_movement_sportstatistics_item_ka, MovementDayRecordFragment.this.getString(R.string.movement_today_cairole, cal));
                    } else {
                        helper.setText(R.id.tv_movement_sportstatistics_item_ka, MovementDayRecordFragment.this.getString(R.string.movement_today_cairole_k, Math.round(item.calorie)));
                    }
                }
            };

            mListView.setAdapter(mAdapter);

        } else {
            mAdapter.notifyDataSetChanged(tmp);
        }
    }


    private List<PassiveSportsModel> getEmptyPassiveSportItems() {
        List<PassiveSportsModel> items = new ArrayList<PassiveSportsModel>();

        // Produces five placeholder rows with sporttype 1, 2, 3, 4 and 6; 5 is skipped. Every
        // other field keeps its default.
        for (int i = 0; i < 6; i++) {
            if (i == 4)
                continue;

            PassiveSportsModel model = new PassiveSportsModel();
            model.sporttype = i + 1;
            items.add(model);
        }

        return items;
    }

    private void getDayRecord(final String start, final String end) {
        // Created lazily and reused for every later request.
        if (mRequestWrapper == null) {
            mRequestWrapper = new RequestWrapper(getActivity());
        }

        showLoadingDialog(CommonPrompt.getNetworkLoading());

        // The bounds run from 00:00:00 of start to 23:59:59 of end. Both go through TimeTool and
        // are cast to int before being sent as strings.
        int startSeconds = (int) TimeTool.JavaLongTimeToPHP(TimeTool.getMilles(start + " 00:00:00"));
        int endSeconds = (int) TimeTool.JavaLongTimeToPHP(TimeTool.getMilles(end + " 23:59:59"));

        Map<String, String> params = new HashMap<>();
        params.put("startTime", "" + startSeconds);
        params.put("endTime", "" + endSeconds);

        String request_url = ApiBuilder.buildParaMapToRequestURL("exercise/sportCount", params);
        mRequestWrapper.doGet(request_url, new RequestWrapper.WrapperResponseListener<JSONObject>() {

            @Override
            public void onResponse(JSONObject t) {
                ResponseResult responseResult = ResponseResult.buildResponse(t);

                // Only an Ok code replaces the data. Any other code leaves the old record in
                // place, while the timers stay stopped and the date label stays updated.
                if (responseResult._code == ResponseResultCode.Ok) {

                    try {
                        JSONObject jsonObject = t.getJSONObject("data");
                        mPassiveSports = new PassiveSports(jsonObject);
                        // sportDate is set so that onUiChanged's date label follows the requested
                        // day.
                        mPassiveSports.sportDate = start;
                        onUiChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Unparseable data is cleared so the page falls back to dashes instead of
                        // showing the previous day.
                        mPassiveSports = null;
                        onUiChanged();
                    }
                }
                // The dialog is hidden whatever code the server returned.
                hideLoadingDialog();
            }
        }, new RequestWrapper.WrapperErrorListener() {
            @Override
            public void onErrorResponse(String jsonError) {
                // Network or server errors leave the stored data untouched and show the error text
                // as a toast.
                hideLoadingDialog();
                showToast(jsonError, Toast.LENGTH_SHORT);
            }
        });
    }
}
