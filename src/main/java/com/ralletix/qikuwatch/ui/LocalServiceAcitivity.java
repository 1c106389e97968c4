/*
 * Hosts three tabs in a FragmentTabAdapter driven by a radio group: alarm clock, world clock and
 * weather. The starting tab comes from the "index" extra. The fragment of the current tab is kept
 * as both the add listener and the activity-result callback. Those fields are set in addFragments
 * and again on every tab change, so the add button and successful results go to the visible
 * fragment. Each fragment is cast to both interfaces, so each one must implement both.
 */
package com.ralletix.qikuwatch.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.adapter.FragmentTabAdapter;
import com.ralletix.qikuwatch.base.BaseActivity;
import com.ralletix.qikuwatch.debug.Debugger;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地服务
 */
public class LocalServiceAcitivity extends BaseActivity {

    @InjectView(R.id.rb_localservice_a)
    RadioButton rb_a;

    @InjectView(R.id.rb_localservice_c)
    RadioButton rb_c;

    @InjectView(R.id.tabs_rg)
    RadioGroup rgs;
    @InjectView(R.id.rb_localservice_b)
    RadioButton rb_b;

    /**
     * List positions 0, 1 and 2 are the tab indices used by the tab adapter and by mIndex.
     */
    public List<Fragment> fragments = new ArrayList<Fragment>();

    /**
     * The activity does not check request codes itself. It passes any requestCode unchanged to the
     * current fragment.
     */
    public static final int REQUEST_CODE_CLOCK = 1;

    public static final int REQUEST_CODE_WCLOCK = 2;

    public static final int REQUEST_CODE_WEATHER = 3;

    /**
     * Starting tab index. fragments.get uses it directly, so it must be 0, 1 or 2.
     */
    private int mIndex = 0;
    onAddEventListener mAddEventListener;
    onActivityResultCallback mActivityResultCallback;

    @Override
    public void initView() {
        setContentView(R.layout.manage_localservice);
        ButterKnife.inject(this);
        // This is read here because addFragments indexes the fragment list with it.
        mIndex = getIntent().getIntExtra("index", 0);
    }

    @Override
    public void initData() {
        // Fragments are added before the tab adapter is built, which receives the filled list.
        addFragments();
        FragmentTabAdapter tabAdapter = new FragmentTabAdapter(this, fragments, R.id.frame_content, rgs);
        tabAdapter.setCurrentTab(mIndex);
        tabAdapter.setOnRgsExtraCheckedChangedListener(new FragmentTabAdapter.OnRgsExtraCheckedChangedListener() {

            @Override
            public void OnRgsExtraCheckedChanged(RadioGroup radioGroup, int checkedId, int index) {
                Debugger.e("localservice", "get curren index:" + index);
                // After every tab change, the add button and activity results are routed to the
                // newly selected fragment.
                mAddEventListener = (onAddEventListener)fragments.get(index);
                mActivityResultCallback = (onActivityResultCallback)fragments.get(index);
            }
        });
    }

    @Override
    public void initEvent() {

    }

    @Optional
    @OnClick(R.id.iv_localservice_back)
    public void onBackClick() {
        finish();
    }

    @Optional
    @OnClick(R.id.iv_localservice_add)
    public void onAddClick() {
        // The null check covers the case where no listener has been set yet.
        if (mAddEventListener != null) {
            mAddEventListener.onAddEvent();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are forwarded. Cancelled or failed results reach no fragment.
        if (resultCode == RESULT_OK) {
            if (mActivityResultCallback != null) {
                mActivityResultCallback.onActivityCallback(requestCode, data);
            }
        }
    }

    /**
     * The add order fixes the tab order. With index 2, the weather fragment becomes the first
     * target for add clicks and results.
     */
    private void addFragments() {
        fragments.add(new AlarmClockServiceFragment());
        fragments.add(new WorldClockServiceFragment());
        fragments.add(new WeatherServiceFragment());
        mAddEventListener = (onAddEventListener)fragments.get(mIndex);
        mActivityResultCallback = (onActivityResultCallback)fragments.get(mIndex);
    }

    /**
     * Implemented by each tab fragment so that the title bar's add button can act on the current
     * tab.
     */
    public interface onAddEventListener {
        public void onAddEvent();
    }

    /**
     * Implemented by each tab fragment to receive the request code and data of successful results.
     */
    public interface onActivityResultCallback {
        public void onActivityCallback(int requestCode, Intent data);
    }
}
