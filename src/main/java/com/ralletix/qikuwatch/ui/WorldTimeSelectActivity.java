/*
 * Shows a searchable list of world cities with their GMT offsets and returns the one the user taps
 * to the calling activity. initData reads the gmt.json asset, parses it into sourceList in an
 * AsyncQueryTask and builds a SorterAdapter over the result; until then mAdapter is null. Typing
 * in the search box filters sourceList by city name or by its spelling from CharacterParser, and
 * hands the sorted subset to the adapter. A tap stamps the chosen model with the current time and
 * sets it as the "model" extra of the result intent.
 */
package com.ralletix.qikuwatch.ui;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.adapter.CommViewHolder;
import com.ralletix.qikuwatch.adapter.SorterAdapter;
import com.ralletix.qikuwatch.base.BaseActivity;
import com.ralletix.qikuwatch.model.SortModel;
import com.ralletix.qikuwatch.model.WorldTimeModel;
import com.ralletix.qikuwatch.pub.CommonTitleBar;
import com.ralletix.qikuwatch.toolbox.AssetUtil;
import com.ralletix.qikuwatch.toolbox.AsyncQueryTask;
import com.ralletix.qikuwatch.toolbox.JsonUtil;
import com.ralletix.qikuwatch.toolbox.MathTool;
import com.ralletix.qikuwatch.toolbox.TimeTool;
import com.ralletix.qikuwatch.widget.ProgressLayout;
import com.ralletix.qikuwatch.widget.XListView;
import com.ralletix.qikuwatch.widget.sorter.CharacterParser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class WorldTimeSelectActivity extends BaseActivity {

    @InjectView(R.id.xlist_common_list)
    XListView mListView;

    @InjectView(R.id.edit_addworldtime_search)
    EditText mSearchEditText;
    
    private CharacterParser characterParser;
    ProgressLayout mProgressLayout;
    /**
     * Stays null until onCompleteExecute builds it, and filterData checks this before touching
     * sourceList.
     */
    SorterAdapter<WorldTimeModel> mAdapter;
    /**
     * Full parsed list; filterData always selects from this, never from what the adapter currently
     * shows.
     */
    ArrayList<WorldTimeModel> sourceList;

    @Override
    public void initView() {
        setContentView(R.layout.manage_worldtime_select);
        ButterKnife.inject(this);
        CommonTitleBar.addLeftBackAndMidTitle(WorldTimeSelectActivity.this,
                getString(R.string.localservice_addworldtime_title));
    }

    @Override
    public void initData() {
        characterParser = CharacterParser.getInstance();
        // initData dereferences mListView directly, so it relies on the injection done in
        // initView.
        mListView.setPullRefreshEnable(false);
        mProgressLayout = ProgressLayout.getProgressLayout(this);

        new AsyncQueryTask<ArrayList<WorldTimeModel>>() {

            @Override
            public void onPrepareExecute() {
                super.onPrepareExecute();
                mProgressLayout.showProgress();
            }

            @Override
            public ArrayList<WorldTimeModel> onStartExecute() {
                String jsonStr = AssetUtil.getTextStreamFromAsset(
                        getApplicationContext(), "gmt.json");

                // The result is also kept in sourceList so that filters applied later start from
                // the full list.
                sourceList = parseGMTJson(jsonStr);

                return sourceList;
            }

            @Override
            public void onCompleteExecute(ArrayList<WorldTimeModel> result) {
                // If the injected list view has been cleared, no adapter is built and mAdapter
                // stays null.
                if (mListView != null) {
                    mAdapter = new SorterAdapter<WorldTimeModel>(
                            WorldTimeSelectActivity.this, result,
                            R.layout.manage_localservice_wclock_item) {

                        @Override
                        public void convert(CommViewHolder helper,
                                WorldTimeModel item) {
                            TextView tv_CityName = helper
                                    .getView(R.id.tv_wclockservice_item_cityname);
                            tv_CityName.setTextColor(getResources().getColor(
                                    R.color.white));
                            tv_CityName.setText(item.getCityname());
                            String content;
                            // Offsets above zero use the first format string and all others, zero
                            // included, use the second; for example 8.0 is passed as the text
                            // "8.0" and -3.5 as "-3.5".
                            if (item.getGmt() > 0) {
                                content = getString(
                                        R.string.localservice_addworldtime_content1,
                                        "" + item.getGmt());
                            } else {
                                content = getString(
                                        R.string.localservice_addworldtime_content2,
                                        "" + item.getGmt());
                            }
                            helper.setText(R.id.tv_wclockservice_item_info,
                                    content);
                        }

                    };
                    mListView.setAdapter(mAdapter);
                    mProgressLayout.showContent();
                    // text typed while the list was loading filters it now
                    if (mSearchEditText.length() > 0) {
                        filterData(mSearchEditText.getText().toString());
                    }
                }
            }
        }.start();
    }

    @Override
    public void initEvent() {
        mListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                    	// The launching intent is reused as the result data, so its existing
                    	// extras go back along with the chosen model.
                    	Intent data = getIntent();
                        // The list's positions count one row ahead of the adapter's items, so
                        // subtracting one gives the adapter index; position 1 maps to item 0.
                        WorldTimeModel model = mAdapter.getItem(position - 1);
                        model.setCreatetime(TimeTool.getStringTime());
                        data.putExtra("model", model);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });

        // 增加输入框搜索监听
        this.mSearchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //当输入框里面的值发生变化的时候,根据搜索的关键词进行模糊查询
                filterData(s.toString());
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Builds one WorldTimeModel per JSON object, copying countryname, areaname as the city name
     * and gmt as the description, then deriving the numeric offset and the sort letter. On a
     * JSONException the stack trace is printed and the models parsed before the failure are
     * returned, so malformed input yields a partial or empty list.
     */
    private ArrayList<WorldTimeModel> parseGMTJson(String json) {
        ArrayList<WorldTimeModel> gmts = new ArrayList<WorldTimeModel>();
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JsonUtil jsonUtil = new JsonUtil(jsonArray.getJSONObject(i));
                WorldTimeModel model = new WorldTimeModel();
                model.setCountryname(jsonUtil.getString("countryname"));
                model.setCityname(jsonUtil.getString("areaname"));
                model.setGmtdesc(jsonUtil.getString("gmt"));
                model.setGmt(getGMTFromString(model.getGmtdesc()));
                model.setSortLetters(SortModel.getLetter(model.getCityname()));
                gmts.add(model);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return gmts;
    }

    /**
     * Extracts the first signed hh:mm offset from the description and converts it to hours, e.g.
     * "GMT+05:30" matches "+05:30", giving 5 + 30/60 = 5.5. Text with no match yields 0. The
     * result then goes through MathTool.getDecimal with 1 as the first argument.
     */
    private static float getGMTFromString(String numString) {
        float result = 0;
        String reguar = "(\\+|\\-){1}[0-9]*[:][0-9]{2}";
        Pattern pattern = Pattern.compile(reguar);
        Matcher matcher = pattern.matcher(numString);
        if (matcher.find()) {
            float minuteFraction = (Integer.valueOf(matcher.group().split(":")[1]) / 60f);
            // minutes share the sign of the hour offset
            if (matcher.group().startsWith("-")) {
                // Without this, "-03:30" would give -3 + 0.5 = -2.5 instead of -3.5.
                minuteFraction = -minuteFraction;
            }
            result = Float.valueOf(matcher.group().split(":")[0]) + minuteFraction;
        }
        return MathTool.getDecimal(1, result);
    }

    /**
     * 根据输入框中的值来过滤数据并更新ListView
     * 
     * @param filterStr
     */
    private void filterData(String filterStr) {
        // Until the list has loaded there is nothing to filter; onCompleteExecute filters then.
        if (mAdapter == null) {
            return;
        }
        List<WorldTimeModel> filterDateList = new ArrayList<WorldTimeModel>();

        // An empty query shows the whole source list again.
        if (TextUtils.isEmpty(filterStr)) {
            filterDateList = sourceList;
        } else {
            filterDateList.clear();
            for (WorldTimeModel sortModel : sourceList) {
                String name = sortModel.getCityname();
                // A city matches if the query occurs anywhere in its name, or if its spelling from
                // CharacterParser begins with the query.
                if (name.indexOf(filterStr.toString()) != -1
                        || characterParser.getSelling(name).startsWith(
                                filterStr.toString())) {
                    filterDateList.add(sortModel);
                }
            }
        }

        // 根据a-z进行排序
        SorterAdapter.sort(filterDateList);
        // The adapter is handed the subset to display; sourceList itself is not filtered, so
        // clearing the query brings back every city.
        mAdapter.notifyDataSetChanged(filterDateList);
    }

}
