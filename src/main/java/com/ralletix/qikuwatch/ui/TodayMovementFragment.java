/*
 * Shows recent passive-sport summaries read from the watch over Bluetooth, followed by pages
 * fetched from the server. A read starts when the fragment first becomes visible while connected,
 * or when the refresh button is pressed. startReadBleData asks for a record count and arms a
 * timeout. onSportChanged, running off the UI thread, then gathers frames into records of
 * ITEM_SIZE items and requests index after index until the count is reached. At the end it binds
 * passiveSportsList, loads the first server page into that same list and uploads the records;
 * onLoadMore appends further pages. Three counters animate the header figures and are stopped when
 * the fragment is hidden or its view is destroyed.
 */
package com.ralletix.qikuwatch.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.adapter.CommAdapter;
import com.ralletix.qikuwatch.adapter.CommViewHolder;
import com.ralletix.qikuwatch.base.BaseFragment;
import com.ralletix.qikuwatch.base.DigitalfontTextView;
import com.ralletix.qikuwatch.base.FontTextView;
import com.ralletix.qikuwatch.bluetooth.BluetoothCmd;
import com.ralletix.qikuwatch.bluetooth.BluetoothConnectStatus;
import com.ralletix.qikuwatch.bluetooth.BluetoothDataChangedListener;
import com.ralletix.qikuwatch.bluetooth.BluetoothEventListener;
import com.ralletix.qikuwatch.bluetooth.BluetoothLeServiceManager;
import com.ralletix.qikuwatch.bluetooth.CmdSendTool;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.model.PassiveSports;
import com.ralletix.qikuwatch.model.PassiveSportsModel;
import com.ralletix.qikuwatch.model.SportsModel;
import com.ralletix.qikuwatch.model.UpdateCountDownTimer;
import com.ralletix.qikuwatch.pub.ApiBuilder;
import com.ralletix.qikuwatch.pub.CommonURL;
import com.ralletix.qikuwatch.pub.CommonPrompt;
import com.ralletix.qikuwatch.pub.RequestWrapper;
import com.ralletix.qikuwatch.pub.ResponseResult;
import com.ralletix.qikuwatch.pub.ResponseResultCode;
import com.ralletix.qikuwatch.toolbox.MathTool;
import com.ralletix.qikuwatch.toolbox.TimeTool;
import com.ralletix.qikuwatch.widget.ProgressWheel;
import com.ralletix.qikuwatch.widget.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The suppressed lint warning concerns initView, which inflates the layout with a null parent.
 */
@SuppressLint("InflateParams")
public class TodayMovementFragment extends BaseFragment implements
        BluetoothDataChangedListener, BluetoothEventListener, XListView.IXListViewListener {

    @InjectView(R.id.movement_today_distance)
    DigitalfontTextView movement_today_distance;

    @InjectView(R.id.movement_refresh)
    ImageView movement_refresh;

    @InjectView(R.id.movement_today_ka)
    DigitalfontTextView movement_cal;

    @InjectView(R.id.movement_today_k)
    TextView movement_k;

    @InjectView(R.id.taday_progress_bar)
    ProgressWheel taday_progress_bar;

    @InjectView(R.id.movement_today_steps)
    DigitalfontTextView movement_today_steps;

    @InjectView(R.id.movement_time)
    FontTextView movement_time;

    @InjectView(R.id.movement_list)
    XListView movement_list;

    /**
     * Built by setAdapter over the list it is given and holding that list by reference, so
     * getPassiveSportsRecord compares getData() with passiveSportsList to know whether rows
     * appended there will show.
     */
    private CommAdapter<PassiveSports> adapter;

    /**
     * Rows in display order: the watch records first, then server rows appended page by page. Each
     * startReadBleData replaces it with a new list.
     */
    private List<PassiveSports> passiveSportsList;

    /**
     * Animate the calorie, step and distance figures. OnPassiveSportsUIChanged makes new ones on
     * each bind; they are stopped and nulled when the fragment is hidden or its view destroyed.
     */
    private UpdateCountDownTimer mCountDownTimer;
    private UpdateCountDownTimer mStepCountDownTimer;
    private UpdateCountDownTimer mDistanceCountDownTimer;

    /**
     * Frames per watch record: a record is complete once this many accepted frames have arrived,
     * Sleep frames included.
     */
    private final static int ITEM_SIZE = 7;

    /**
     * Record count from the watch header. -1 means no header yet; setUserVisibleHint takes that as
     * the cue to start, and onRefreshClick restores it.
     */
    private int mTotalPossiveCount = -1;
    /**
     * Index of the next watch record to request. It is reset to 0 when a read starts and when the
     * whole read sequence ends.
     */
    private int mIndexPossive = 0;
    /**
     * Accepted frames in the record being assembled, from 0 up to ITEM_SIZE.
     */
    private int mItemPossiveCount = 0;

    /**
     * Record being assembled from frames; null between reads.
     */
    private PassiveSports passiveSports;

    /**
     * Timeout of the current read; stopReadBleData cancels and nulls both the task and the timer
     * together.
     */
    private TimerTask timeOutTask;
    private Timer mTimer;

    private RequestWrapper mRequestWrapper;

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(
                R.layout.movement_taday, null);
    }

    @Override
    public void initData() {
        // getPassiveSportsRecord creates one as well if it finds none.
        mRequestWrapper = new RequestWrapper(getActivity());
    }

    @Override
    public void initEvent() {
        // Each row opens MovementDetailActivity, passing its record under the key "info"; the
        // adapter index is the row position less one.
        movement_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent detail = new Intent();
                detail.setClass(getActivity(),
                        MovementDetailActivity.class);
                PassiveSports info = adapter.getItem(position - 1);
                detail.putExtra("info", info);
                startActivity(detail);
            }
        });
        // Pull-to-refresh is off, so onRefresh stays empty. Loading more is switched on or off by
        // getPassiveSportsRecord according to the page size.
        movement_list.setPullRefreshEnable(false);
        movement_list.setXListViewListener(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            //first visible
            if (mTotalPossiveCount == -1) {
                // Without a connection the count stays -1, so each later showing toasts again. The
                // server page is requested only while no adapter exists.
                if (!BluetoothLeServiceManager.getInstance().isConnected()) {
                    showToast(getString(R.string.movement_ble_grapdata_failuer), Toast.LENGTH_SHORT);
                    if (adapter == null) {
                        showLoadingDialog(CommonPrompt.getNetworkLoading());
                        getPassiveSportsRecord();
                    }
                } else {
                    // Server paging restarts at 1, because a finished read ends by fetching
                    // mPageIndex.
                    mPageIndex = 1;
                    startReadBleData();
                }
            }
        } else {
            //when invisible may release mCountDownTimer
            if (mCountDownTimer != null) {
                // Keeps the animations from running while the fragment is hidden.
                mCountDownTimer.stop();
                mCountDownTimer = null;
            }
            if (mStepCountDownTimer != null) {
                mStepCountDownTimer.stop();
                mStepCountDownTimer = null;
            }
            if (mDistanceCountDownTimer != null) {
                mDistanceCountDownTimer.stop();
                mDistanceCountDownTimer = null;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered here and removed in onDetach, so Bluetooth callbacks keep arriving while the
        // fragment is attached, even after its view is destroyed.
        BluetoothLeServiceManager.getInstance().addBluetoothDataChangedListener(this);
        BluetoothLeServiceManager.getInstance().addBluetoothEventListener(this);
    }

    @Override
    public void onDestroyView() {
        // Cancels a pending timeout so that it cannot bind a list to the list view after the view
        // is destroyed.
        stopReadBleData();
        if (mCountDownTimer != null) {
            mCountDownTimer.stop();
            mCountDownTimer = null;
        }
        if (mStepCountDownTimer != null) {
            mStepCountDownTimer.stop();
            mStepCountDownTimer = null;
        }
        if (mDistanceCountDownTimer != null) {
            mDistanceCountDownTimer.stop();
            mDistanceCountDownTimer = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BluetoothLeServiceManager.getInstance().removeBluetoothDataChangedListener(this);
        BluetoothLeServiceManager.getInstance().removeBluetoothEventListener(this);
    }

    @OnClick(R.id.movement_refresh)
    @Optional
    public void onRefreshClick() {
        // With the page reset to 1 and the count to -1, the read ends with server page 1 again and
        // the fragment counts as not yet read.
        mPageIndex = 1;
        mTotalPossiveCount = -1;
        if (passiveSportsList != null) {
            passiveSportsList.clear();
            // the list may be the one bound to the list view, which must hear of the change
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        startReadBleData();
    }

    /**
     * Starts a watch read from the first record and arms a 3.5 s timeout. The records go to a new
     * list, which the Bluetooth thread fills: a list already bound to the list view stays as it is.
     */
    private void startReadBleData() {
        showLoadingDialog(CommonPrompt.getNetworkLoading());
        passiveSportsList = new ArrayList<PassiveSports>();
        mItemPossiveCount = 0;
        mIndexPossive = 0;
        passiveSports = null;
        // onSportChanged treats a one-byte Get_Sported reply as the record count.
        CmdSendTool.getSportedData(2);

        mTimer = new Timer();
        timeOutTask = new TimerTask() {
            @Override
            public void run() {
                // The timer thread posts the bind to the UI thread and then cancels itself through
                // stopReadBleData.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // What has arrived is bound only if nothing has bound it yet, as a copy: the
                        // Bluetooth thread may still add records. An existing adapter is left as it is.
                        if (adapter == null) {
                            setAdapter(new ArrayList<PassiveSports>(passiveSportsList));
                        }
                        if (!BluetoothLeServiceManager.getInstance().isConnected()) {
                            showToast(getString(R.string.movement_ble_grapdata_failuer), Toast.LENGTH_SHORT);
                        }
                    }
                });
                stopReadBleData();
            }
        };
        // Fires 3500 ms after the request unless stopReadBleData runs first: on the last record,
        // on disconnect or in onDestroyView.
        mTimer.schedule(timeOutTask, 3500);
    }

    private void stopReadBleData() {
        // Each part is checked for null, so calling this with no read running does nothing.
        if (timeOutTask != null) {
            timeOutTask.cancel();
            timeOutTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void setAdapter(List<PassiveSports> mList) {
        // Every path that binds a list closes the dialog here. The header shows the first record;
        // an empty list leaves the header as it was.
        hideLoadingDialog();
        if (mList.size() > 0) {
            OnPassiveSportsUIChanged(mList.get(0));
        }
        // The adapter keeps mList itself, so rows added to it later need notifyDataSetChanged.
        adapter = new CommAdapter<PassiveSports>(getActivity(), mList,
                R.layout.item_movement_today) {
            @Override
            public void convert(CommViewHolder helper, PassiveSports item) {
                helper.setText(R.id.item_movement_date,
                        TimeTool.friendly_date(item.sportDate));

                // Example: 2500 gives 2.5 and the scaled string. 800 gives 0.8, not above 1, so
                // the rounded raw 800 is shown with the other string. Exactly 1000 gives 1 and
                // also takes the raw branch.
                float cal = item.carioles / 1000f;
                if (cal > 1) {
                    helper.setText(R.id.item_movement_steps,
                            getString(R.string.movement_today_cairole, cal));
                } else {
                    helper.setText(R.id.item_movement_steps,
                            getString(R.string.movement_today_cairole_k, Math.round(item.carioles)));
                }
            }
        };
        movement_list.setAdapter(adapter);
    }

    private void OnPassiveSportsUIChanged(PassiveSports passiveSports) {
        // A null record leaves the header and the counters as they are.
        if (passiveSports != null) {
            String MM_dd = TimeTool.getMonthDay(passiveSports.sportDate);
            String HH_mm_ss = TimeTool.getHourMinuteSeconds(passiveSports.sportDate);
            movement_time.setText(MM_dd + " " + HH_mm_ss);

            // Example: 1234 gives 1.234, passed to getDecimal with 1; 0 gives 0, passed with 3.
            float distance = passiveSports.distances / 1000f;
            if (distance > 0) {
                mDistanceCountDownTimer = new UpdateCountDownTimer(movement_today_distance, MathTool.getDecimal(1, distance));
            } else {
                mDistanceCountDownTimer = new UpdateCountDownTimer(movement_today_distance, MathTool.getDecimal(3, distance));
            }

            mStepCountDownTimer = new UpdateCountDownTimer(movement_today_steps, passiveSports.steps);

            // This is the integer part of thousands. 12500 gives 12 and, being over 10000, the
            // daka label with 12.5 passed with 1. 5000 gives 5 and the ka label with a rounded
            // 5000. 600 gives 0 and the ka label with 600 unchanged.
            float cal = (int) (passiveSports.carioles / 1000);
            if (cal > 0) {
                if (passiveSports.carioles > 10000) {
                    movement_k.setText(getString(R.string.movement_daka));
                    mCountDownTimer = new UpdateCountDownTimer(movement_cal, MathTool.getDecimal(1, passiveSports.carioles / 1000f));
                } else {
                    movement_k.setText(getString(R.string.movement_ka));
                    mCountDownTimer = new UpdateCountDownTimer(movement_cal, Math.round(passiveSports.carioles));
                }
            } else {
                movement_k.setText(getString(R.string.movement_ka));
                mCountDownTimer = new UpdateCountDownTimer(movement_cal, passiveSports.carioles);
            }
            mCountDownTimer.start();
            mStepCountDownTimer.start();
            mDistanceCountDownTimer.start();
        }
    }

    @Override
    public void onAckChanged(int status) {
    }

    @Override
    public void onBatteryPowerChanged(int power) {
    }

    @Override
    public void onSportChanged(int cmd, byte[] sportdata) {
        // Only Get_Sported replies are handled; the payload length tells a header from a record
        // frame.
        if (cmd == BluetoothCmd.Get_Sported) {
            //header records
            if (sportdata.length == 1) {
                // Read as a signed byte, so the count lies in -128..127; anything not above 0
                // takes the else branch.
                mTotalPossiveCount = sportdata[0];//总数
                Debugger.d("sport", "get sported total count:" + mTotalPossiveCount);
                if (mTotalPossiveCount > 0) {
                    Debugger.d("sport", "start get index ==" + mIndexPossive + " 's records");

                    mItemPossiveCount = 0;
                    // The first request is for index 0, which startReadBleData set, with bit 0x80
                    // added, giving 0x80.
                    CmdSendTool.getSportedData(mIndexPossive | 0X80);

                    passiveSports = new PassiveSports();
                } else {
                    // No records: the list gathered so far is bound on the UI thread. Because
                    // setAdapter hides the dialog, the dialog is shown again for the server fetch.
                    mItemPossiveCount = 0;
                    passiveSports = null;
                    Debugger.d("sport", "only one record");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setAdapter(passiveSportsList);
                            showLoadingDialog(CommonPrompt.getNetworkLoading());
                            getPassiveSportsRecord();
                        }
                    });
                }
            } else {
                // Frames with 0x07 in the fifth byte are skipped and not counted; item frames must
                // hold at least five bytes.
                if (sportdata[4] != 0x07) {
                    PassiveSportsModel todayMovementModel = new PassiveSportsModel(sportdata);
                    // Counted before the type checks, so a Sleep frame fills a slot without being
                    // added as an item.
                    mItemPossiveCount++;

                    // Recreated when a frame arrives after a finished read or a zero count has
                    // left it null.
                    if (passiveSports == null) {
                        passiveSports = new PassiveSports();
                    }
                    // An All frame sets the record's summary and, not being Sleep, is also added
                    // as an item.
                    if (todayMovementModel.sporttype == SportsModel.SportType.All) {
                        passiveSports.setPassiveSportsMore(todayMovementModel);
                    }
                    if (todayMovementModel.sporttype != SportsModel.SportType.Sleep) {
                        passiveSports.addPassiveSportItem(todayMovementModel);
                    }
                    if (mItemPossiveCount == ITEM_SIZE) {
                        Debugger.d("sport", "add record to List");
                        passiveSportsList.add(passiveSports);

                        passiveSports = new PassiveSports();
                        mItemPossiveCount = 0;

                        //get history record's List
                        if (passiveSportsList.size() == 1) {
                            Debugger.d("sport", "get history record's List");
                            CmdSendTool.getSportedData(0X00);
                        } else {
                            //continue get next record
                            mIndexPossive++;
                            if (mTotalPossiveCount != -1 && mIndexPossive < mTotalPossiveCount) {
                                Debugger.d("sport", "start get index ==" + mIndexPossive + " 's records");
                                CmdSendTool.getSportedData(mIndexPossive | 0X80);
                            } else {
                                // End of read: the timeout is stopped and the counters cleared so
                                // that a later frame starts from fresh state. The list itself is
                                // bound on the UI thread.
                                stopReadBleData();
                                mItemPossiveCount = 0;
                                mIndexPossive = 0;
                                passiveSports = null;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setAdapter(passiveSportsList);
                                    }
                                });

                                //get current user history record's List
                                Debugger.d("sport", "get server history record's List");
                                // The server page is appended to the same passiveSportsList that
                                // is bound here and passed to the upload.
                                getPassiveSportsRecord();

                                //upload data to server as history
                                uploadPassiveSportsData(passiveSportsList);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDataChanged(int cmd, byte[] data) {
    }

    @Override
    public void onReconnectAfterDelayClosed(int reconnect, int connectStat) {
    }

    @Override
    public void onBluetoothConnectEvent(int connectStat) {
        // On disconnect the timeout is cancelled, so the records gathered so far are not bound by
        // it, and the dialog is closed.
        if (connectStat == BluetoothConnectStatus.STATE_DISCONNECTED) {
            //stop loading progressbar
            stopReadBleData();
            hideLoadingDialog();
            showToast(getString(R.string.movement_ble_grapdata_failuer), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onBluetoothBondEvent(boolean isbond, String address) {
    }

    private void uploadPassiveSportsData(List<PassiveSports> upload_list) {
        // Nothing is sent for a null or empty list. An empty array from PassiveSports.getJSONArray
        // also returns below without a request.
        if (upload_list == null || upload_list.size() == 0) {
            return;
        }
        String request_url = CommonURL.BASE_URL + "exercise/uploadTodaySport";
        String userid = SmartWatchApplication.UserSession.Uid;
        String token = SmartWatchApplication.UserSession.User_Token;

        JSONObject upload_Object = new JSONObject();
        // A JSONException is only printed; the post below still goes out with whatever fields had
        // been put.
        try {
            upload_Object.put("userid", Integer.valueOf(userid));
            upload_Object.put("access_token", token);
            JSONArray output = PassiveSports.getJSONArray(upload_list);
            if (output.length() == 0) {
                Debugger.d("sport", "no passivesport data need uploaded!");
                return;
            }
            upload_Object.put("datas", output);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mRequestWrapper.doPost(request_url, upload_Object,
                new RequestWrapper.WrapperResponseListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Debugger.d("sport", "get passivesport upload response:" + jsonObject.toString());
                        ResponseResult result = ResponseResult.buildResponse(jsonObject);
                        // Only an Ok result sends command 0x03 to the watch; other codes and
                        // errors are only logged.
                        if (result._code == ResponseResultCode.Ok) {
                            //upload success
                            CmdSendTool.getSportedData(0x03);
                        }
                    }
                }, new RequestWrapper.WrapperErrorListener() {
                    @Override
                    public void onErrorResponse(String jsonError) {
                        Debugger.e("sport", "get passivesport upload error");
                    }
                });
    }

    /**
     * Left empty because initEvent disables pull-to-refresh.
     */
    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
        // mRefreshing blocks a second request while one is in flight; both response listeners
        // clear it.
        if (!mRefreshing) {
            mRefreshing = true;
            getPassiveSportsRecord();
        }
    }

    private void getPassiveSportsRecord() {
        Map<String, String> params = new HashMap<String, String>();
        // mPageIndex is 1 after a read or refresh and advances after each full page.
        params.put("page", "" + mPageIndex);
        params.put("pageSize", "" + PAGE_SIZE);
        String request_url = ApiBuilder.buildParaMapToRequestURL("exercise/todaySport", params);
        // Created here if initData has not run yet.
        if (mRequestWrapper == null) {
            mRequestWrapper = new RequestWrapper(getActivity());
        }

        mRequestWrapper.doGet(request_url,
                new RequestWrapper.WrapperResponseListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        ResponseResult result = ResponseResult.buildResponse(jsonObject);
                        // Rows are parsed only on Ok; the loading state is ended below either way.
                        if (result._code == ResponseResultCode.Ok) {
                            try {
                                JSONArray array = jsonObject.getJSONArray("data");
                                List<PassiveSports> data_list = new ArrayList<PassiveSports>();
                                for (int i = 0; i < array.length(); i++) {
                                    PassiveSports item = new PassiveSports(array.getJSONObject(i));
                                    data_list.add(item);
                                }
                                // The list is bound only when the adapter does not show it yet
                                // (none bound, or a timeout's copy). Otherwise the existing
                                // adapter is notified of the appended rows.
                                if (passiveSportsList == null) {
                                    passiveSportsList = new ArrayList<PassiveSports>();
                                }
                                if (adapter == null || adapter.getData() != passiveSportsList) {
                                    //set adapter only when it does not show this list
                                    setAdapter(passiveSportsList);
                                }
                                // The rows are appended after the watch records, then the adapter
                                // is told of them.
                                passiveSportsList.addAll(data_list);
                                adapter.notifyDataSetChanged();

                                // With a page size of 10, a page of 10 rows enables loading more
                                // and moves to the next page, while 7 rows mark the last page and
                                // disable it.
                                if (data_list.size() < PAGE_SIZE) {
                                    // reach last page,no more data
                                    mhasMore = false;
                                    movement_list.setPullLoadEnable(false);
                                } else {
                                    movement_list.setPullLoadEnable(true);
                                    mPageIndex++;
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // These run for every response, Ok or not, so the footer and the dialog
                        // are released whatever the result code.
                        mRefreshing = false;
                        movement_list.stopLoadMore();
                        hideLoadingDialog();
                    }
                }, new RequestWrapper.WrapperErrorListener() {
                    @Override
                    public void onErrorResponse(String jsonError) {
                        hideLoadingDialog();
                        // Load more is re-enabled only on the first page while more is expected,
                        // so the user can retry it.
                        if (mPageIndex == 1 && mhasMore) {
                            movement_list.setPullLoadEnable(true);
                        }
                        mRefreshing = false;
                        movement_list.stopLoadMore();
                    }
                });
    }
}
