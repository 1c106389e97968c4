/*
 * Two-page activity-tracking screen whose pager and top radio group stay in step. initView injects
 * the views and registers this class for the back icon and the radio group. initData fills the
 * fragment list and attaches a pager adapter over it, and initEvent reports page changes back to
 * the radio buttons. Checking a radio button jumps the pager to the matching page without
 * animation, and swiping checks the matching button.
 */
package com.ralletix.qikuwatch.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class MovementActivity extends BaseActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener{
    private ViewPager viewPager;
    private FragmentPagerAdapter adapter;
    /**
     * Page order is index 0 TodayMovementFragment and index 1 MovementExerciseFragment, and the
     * position switches below assume this order.
     */
    public List<Fragment> fragments = new ArrayList<Fragment>();

    @InjectView(R.id.iv_movement_back)
    ImageView iv_movement_back;

    @InjectView(R.id.rb_movement_b)
    RadioButton rb_movement_b;

    @InjectView(R.id.movement_rg)
    RadioGroup rg_title;

    @InjectView(R.id.rb_movement_a)
    RadioButton rb_movement_a;

    public static Boolean isStartActivity = false;
    @Override
    public void initView() {
        setContentView(R.layout.movement);
        ButterKnife.inject(this);
        viewPager = (ViewPager)findViewById(R.id.movement_viewPager);
        iv_movement_back.setOnClickListener(this);
        rg_title.setOnCheckedChangeListener(this);
    }

    @Override
    public void initData() {
        fragments.add(new TodayMovementFragment());
        fragments.add(new MovementExerciseFragment());

        // The adapter reads the list on each call, so getCount returns 2 once both fragments are
        // added.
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
            public Object instantiateItem(ViewGroup container, final int position) {
                return super.instantiateItem(container, position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                super.destroyItem(container, position, object);
            }
        };

        viewPager.setAdapter(adapter);
    }

    @Override
    public void initEvent() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Checking a button from here also fires onCheckedChanged, which asks for the page
                // already showing.
                switch (position){
                    case 0:
                        rb_movement_a.setChecked(true);
                        break;
                    case 1:
                        rb_movement_b.setChecked(true);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the back icon is handled, and it closes the screen.
        switch (v.getId()){
            case R.id.iv_movement_back:
                finish();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Passing false skips the scroll animation; ids other than the two buttons are ignored.
        switch (checkedId){
            case R.id.rb_movement_a:
                viewPager.setCurrentItem(0,false);
                break;
            case R.id.rb_movement_b:
                viewPager.setCurrentItem(1,false);
                break;
        }
    }
}
