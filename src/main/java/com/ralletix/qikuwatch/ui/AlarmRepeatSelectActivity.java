/*
 * Shows the seven weekdays as a checkable list so the user can choose which days an alarm repeats
 * on. The incoming "days" boolean array fills a seven-bit set. Both the row renderer and the click
 * listener read and flip that set. Leaving the screen copies the bits back out as a new "days"
 * array. Bit 0 is Monday and bit 6 is Sunday, matching the row order.
 */
package com.ralletix.qikuwatch.ui;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.adapter.CommAdapter;
import com.ralletix.qikuwatch.adapter.CommViewHolder;
import com.ralletix.qikuwatch.base.BaseActivity;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.pub.CommonTitleBar;
import com.ralletix.qikuwatch.toolbox.SimpleBitSet;
import com.ralletix.qikuwatch.widget.XListView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;

public class AlarmRepeatSelectActivity extends BaseActivity {

    @InjectView(R.id.xlist_common_list)
    XListView mListView;

    /**
     * One bit per row, in Monday-first order; it is the only record of which days are checked.
     */
    SimpleBitSet bitSet;

    @Override
    public void initView() {
        setContentView(R.layout.manage_alarmrepeatselect);
        ButterKnife.inject(this);
        CommonTitleBar.addLeftBackAndMidTitle(this, 0, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackClick();
            }
        }, getString(R.string.localservice_alarmrepeatselect_title));

    }

    @Override
    public void initData() {
        bitSet = new SimpleBitSet(7);
        boolean[] days = getIntent().getBooleanArrayExtra("days");
        // Copies entry i of the caller's array into bit i, so the caller must use the same
        // Monday-first order.
        for (int i = 0; i < days.length; i++) {
            bitSet.set(i, days[i]);
        }
        // getWeekdays is indexed by Calendar constants, with slot 1 Sunday through slot 7 Saturday
        // and slot 0 unused. The reorder below therefore puts Monday at 0 and Sunday at 6, using
        // the device locale's day names.
        String[] weeks = new DateFormatSymbols().getWeekdays();
        String[] mondayFirst = new String[] {
                weeks[2], weeks[3], weeks[4], weeks[5], weeks[6], weeks[7], weeks[1]
        };

        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < mondayFirst.length; i++) {
            list.add(mondayFirst[i]);
        }

        CommAdapter<String> adapter = new CommAdapter<String>(this, list,
                R.layout.manage_alarmrepeatselect_item) {

            @Override
            public void convert(CommViewHolder helper, String item) {
                helper.setText(R.id.tv_alarmrepeat_item_week, item);
                ImageView select = helper.getView(R.id.iv_alarmrepeat_item_select);
                // helper.getPosition() is the adapter index with no offset; for example, the
                // Sunday row at index 6 reads bit 6.
                if (bitSet.get(helper.getPosition())) {
                    select.setImageResource(R.drawable.select_icon);
                } else {
                    // Resource id 0 clears the image, so a recycled row does not keep a stale
                    // check mark.
                    select.setImageResource(0);
                }
            }
        };
        mListView.setAdapter(adapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackClick();
            // Back is consumed so that onBackClick alone finishes the activity, with a result.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void initEvent() {
        // Pull-to-refresh is turned off; the list is a fixed set of seven days.
        mListView.setPullRefreshEnable(false);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Debugger.d("item", "get position:" + position);
                ImageView checkImage = (ImageView) view
                        .findViewById(R.id.iv_alarmrepeat_item_select);
                // The click position is taken as one past the adapter index, so position 1 toggles
                // bit 0 (Monday) and position 7 toggles bit 6 (Sunday).
                if (bitSet.get(position - 1)) {
                    bitSet.set(position - 1, false);
                    // The clicked row's icon is updated in place, so the change shows without
                    // refreshing the adapter.
                    if (checkImage != null) {
                        checkImage.setImageResource(0);
                    }
                } else {
                    bitSet.set(position - 1, true);
                    if (checkImage != null) {
                        checkImage.setImageResource(R.drawable.select_icon);
                    }
                }
            }
        });
    }

    private void onBackClick() {
        // A fresh array means unset bits come out false. The result is always RESULT_OK, even when
        // nothing changed, and it carries the launching intent's other extras.
        boolean[] tmpWday = new boolean[7];

        for (int i = 0; i < 7; i++) {
            if (bitSet.get(i)) {
                tmpWday[i] = true;
            }
        }

        Intent data = getIntent();
        data.putExtra("days", tmpWday);
        setResult(RESULT_OK, data);
        finish();
    }
}
