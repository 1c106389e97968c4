/*
 * Hosts the day and week record pages in a ViewPager and keeps a radio group matched to the page
 * on screen. It also routes the calendar's picked date to the page shown at that time. The record
 * passed in the launching intent goes to the day page before the pager is built. Checking a radio
 * button moves the pager, and a page change checks the matching button and makes that page the
 * target for the next result. The date button opens the calendar with request code 1, and
 * onActivityResult forwards only an OK result for that code.
 */
package com.ralletix.qikuwatch.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.base.BaseActivity;
import com.ralletix.qikuwatch.model.PassiveSports;

import java.util.ArrayList;
import java.util.List;

public class MovementDetailActivity extends BaseActivity {


    @InjectView(R.id.rb_movement_b)
    RadioButton rb_movement_b;

    @InjectView(R.id.movement_viewPager)
    ViewPager viewPager;

    @InjectView(R.id.rb_movement_a)
    RadioButton rb_movement_a;

    @InjectView(R.id.movement_rg)
    RadioGroup rg_title;

    public List<Fragment> fragments; //ViewPager的数据源
    private FragmentPagerAdapter adapter;

    private PassiveSports passiveSports;

    private MovementDayRecordFragment dayRecord;
    private MovementWeekRecordFragment weekRecord;

    /**
     * The page that receives the next picked date. It starts as the day page and follows each page
     * selection.
     */
    LocalServiceAcitivity.onActivityResultCallback mActivityResultCallback;

    @Override
    public void initView() {
        setContentView(R.layout.movement_todaydetail);
        // Injection has to follow setContentView so that the bound ids can be found in the
        // inflated layout.
        ButterKnife.inject(this);
    }

    @Override
    public void initData() {
        // When the extra is absent this is null, and the day page shows dashes.
        passiveSports = getIntent().getParcelableExtra("info");
        addFragmentForPager();
    }

    @Override
    public void initEvent() {
        rg_title.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_movement_a:
                        // Passing false makes the pager jump without scrolling. The onPageSelected
                        // that follows re-checks a button that is already checked, so the two
                        // listeners do not loop.
                        viewPager.setCurrentItem(0, false);
                        break;
                    case R.id.rb_movement_b:
                        viewPager.setCurrentItem(1, false);
                        break;
                }
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int position) {
                // Positions follow the insertion order in addFragmentForPager: 0 is the day page
                // and 1 is the week page.
                switch (position) {
                    case 0:
                        rb_movement_a.setChecked(true);
                        mActivityResultCallback = dayRecord;
                        break;

                    case 1:
                        rb_movement_b.setChecked(true);
                        mActivityResultCallback = weekRecord;
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code 1 matches onSelectDate. A cancelled pick or any other request is
        // ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && mActivityResultCallback != null) {
            mActivityResultCallback.onActivityCallback(requestCode, data);
        }
    }

    @OnClick(R.id.iv_movement_back)
    @Optional
    public void onBack() {
        finish();
    }

    @OnClick(R.id.iv_movement_date)
    @Optional
    public void onSelectDate() {
        Intent intent = new Intent(this, CalendarActivity.class);

        intent.putExtra("Record", true);

        startActivityForResult(intent, 1);
        // An exit animation of 0 means this screen plays none while the calendar opens.
        overridePendingTransition(R.anim.avtivity_open, 0);
    }

    private void addFragmentForPager() {
        fragments = new ArrayList<Fragment>();

        dayRecord = new MovementDayRecordFragment();
        dayRecord.setAdapterData(passiveSports);
        fragments.add(dayRecord);
        // The default target covers the first page, since no page change has happened yet.
        mActivityResultCallback = dayRecord;

        weekRecord = new MovementWeekRecordFragment();
        fragments.add(weekRecord);

        // getItem always returns the same two instances held in fragments; after a recreation the
        // pages the fragment manager restored take their places in instantiateItem.
        adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // After recreation the fragment manager can return a restored fragment instead of
                // the instance in fragments. The list and fields are switched to that live
                // instance so results and data reach the page actually on screen.
                Fragment page = (Fragment) super.instantiateItem(container, position);
                if (page != fragments.get(position)) {
                    // The callback is moved only if it pointed at the replaced instance, so a
                    // selected week page stays the target.
                    if (mActivityResultCallback == fragments.get(position)) {
                        mActivityResultCallback = (LocalServiceAcitivity.onActivityResultCallback) page;
                    }
                    fragments.set(position, page);
                    if (position == 0) {
                        dayRecord = (MovementDayRecordFragment) page;
                        // The restored day page did not get the record through
                        // addFragmentForPager, so it is handed over here.
                        dayRecord.setAdapterData(passiveSports);
                    } else {
                        weekRecord = (MovementWeekRecordFragment) page;
                    }
                }
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // This only delegates, so the default FragmentPagerAdapter behaviour applies:
                // pages are detached rather than removed, and instances stay in the fragment
                // manager.
                super.destroyItem(container, position, object);
            }
        };

        viewPager.setAdapter(adapter);
    }
}
