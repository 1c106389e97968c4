/*
 * Looks up a stock on a remote API by the text typed into the search box and shows the match in a
 * list. Each row is marked when its code already exists in the local table "tb_stock", and tapping
 * an unsaved row inserts it there. hasAddNewStock records any insert, so leaving by the title
 * bar's back action or the back key returns RESULT_OK, and the caller then reloads its list.
 * initData must run before rows are bound or tapped, because both paths use dbProcesstor.
 */
package com.ralletix.qikuwatch.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.adapter.CommAdapter;
import com.ralletix.qikuwatch.adapter.CommViewHolder;
import com.ralletix.qikuwatch.base.BaseActivity;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.model.Stock;
import com.ralletix.qikuwatch.provider.Query;
import com.ralletix.qikuwatch.pub.ApiBuilder;
import com.ralletix.qikuwatch.pub.CommonTitleBar;
import com.ralletix.qikuwatch.pub.RequestWrapper;
import com.ralletix.qikuwatch.pub.ResponseResult;
import com.ralletix.qikuwatch.toolbox.JsonUtil;
import com.ralletix.qikuwatch.widget.ProgressLayout;
import com.ralletix.qikuwatch.widget.XListView;
import com.ralletix.qikuwatch.widget.dialog.AnimationDialog;
import com.ralletix.qikuwatch.widget.dialog.DialogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StockSearchActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	
	@InjectView(R.id.xlist_common_list)
	XListView mListView;
	@InjectView(R.id.edit_stock_search)
	EditText mSearchEditText;
	Query dbProcesstor;
	CommAdapter<Stock> adapter;
	RequestWrapper mRequestWrapper;
	ProgressLayout mProgressLayout;
	boolean hasAddNewStock;
	/**
	 * searchSucc and lastSearchKey together let search skip a request for the same key once it has
	 * succeeded.
	 */
	private boolean searchSucc = false;
    private String lastSearchKey ="";

	@Override
	public void initView() {
		setContentView(R.layout.my_stocksearch);
		ButterKnife.inject(this);
		CommonTitleBar.addLeftBackAndMidTitle(this, 0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult();
				finish();
			}
		}, getString(R.string.my_stocksearch_title));
	}

	@Override
	public void initData() {
		dbProcesstor = new Query();
		mRequestWrapper = new RequestWrapper(getApplicationContext());
		mProgressLayout = ProgressLayout.getProgressLayout(this);
	}

	@Override
	public void initEvent() {
		// Pull-to-refresh is turned off; the results only change through search.
		mListView.setPullRefreshEnable(false);
		mListView.setOnItemClickListener(this);
		mSearchEditText.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean flag = false; 
				// Enter is consumed even when the box is empty, and an empty key sends no request.
				// Only the key press searches, not its release.
				if(keyCode == KeyEvent.KEYCODE_ENTER){ 
					String key = mSearchEditText.getText().toString();
					if (key.length()>0 && event.getAction() == KeyEvent.ACTION_DOWN){
						search(key);
					}
		            flag = true; 
		        } 
				return flag;
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The result must be set before the back key closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			setResult();
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Leaves the result untouched unless a stock was inserted, so the caller sees RESULT_OK only
	 * after an addition.
	 */
	private void setResult(){
		Debugger.d("stock", "hasNewStock :"+hasAddNewStock);
		if (hasAddNewStock)
			this.setResult(RESULT_OK);
	}

	private void setAdapter(List<Stock> stocks){
		if (mListView!=null){
			 adapter = new CommAdapter<Stock>(this, stocks, R.layout.my_stocksearch_item) {
				@Override
				public void convert(CommViewHolder helper, Stock item) {
					helper.setText(R.id.tv_stocksearch_item_name, item.getName());
					helper.setText(R.id.tv_stocksearch_item_code, item.getCode());
					helper.setText(R.id.tv_stocksearch_item_loc, getLoc(item.getExchange()));

					TextView status = helper.getView(R.id.tv_stocksearch_item_status);
					
					// Each bound row checks tb_stock by code, so the status marker shows for
					// stocks already saved, and it appears after an insert once the adapter is
					// notified.
					int count = dbProcesstor.queryCount("tb_stock",
							"code = ?",
							new String[]{item.getCode()});
					if (count > 0){
						status.setVisibility(View.VISIBLE);
					}else{
						status.setVisibility(View.GONE);
					}
				}
			};	
			mListView.setAdapter(adapter);
			// Shows the list content in the progress layout once results are set.
			mProgressLayout.showContent();
		}

	}
	
	private void search(String key){
        // Example: a successful search for "600000" followed by Enter with the same text sends
        // nothing; a new key, or the same key after a failed or still pending request, sends again
        // because searchSucc was reset to false.
        if (!lastSearchKey.equals(key) || !searchSucc) {
            searchSucc = false;
            lastSearchKey = key;
            // The old results are removed while the request is in flight.
            mListView.setAdapter(null);
            Map<String, String> params = new HashMap<String, String>();
            params.put("shares", key);
            String request_url = ApiBuilder.buildParaMapToRequestURL("shares/searchShares", params);
            mRequestWrapper.doGet(request_url, new RequestWrapper.WrapperResponseListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    ResponseResult responseResult = ResponseResult.buildResponse(response);
                    // Code 200 carries one match under data.shares, so this branch builds exactly
                    // one Stock; code 5141 shows a not-found message, and any other code only
                    // closes the loading dialog.
                    if (responseResult._code == 200) {
                        searchSucc = true;
                        JsonUtil jsonUtil = new JsonUtil(response);
                        JsonUtil dataUtil = new JsonUtil(jsonUtil.getJSONObject("data"));
                        JsonUtil sharesUtil = new JsonUtil(dataUtil.getJSONObject("shares"));
                        List<Stock> stocks = new ArrayList<Stock>();
                        Stock stock = new Stock();
                        stock.setName(sharesUtil.getString("name"));
                        stock.setCode(sharesUtil.getString("code"));
                        stock.setExchange(sharesUtil.getString("exchange"));
                        stocks.add(stock);
                        setAdapter(stocks);
                    } else if (responseResult._code == 5141){
                        mProgressLayout.showErrorText("未找到符合条件的股票");
                    }
                    hideLoadingDialog();
                }
            }, new RequestWrapper.WrapperErrorListener() {
                @Override
                public void onErrorResponse(String jsonError) {
                    hideLoadingDialog();
                    showTipToast(jsonError, Toast.LENGTH_SHORT);
                }
            });
            // The loading dialog opens after the request is queued, and both the response and
            // error listeners close it.
            showLoadingDialog("search...");
        }
	}

	/**
	 * Maps exchange "sz" and "sh" to their display labels; any other value gives an empty label.
	 */
	private String getLoc(String exchange){
		String loc = "";
		if (exchange.equals("sz")){
			loc = "深圳";
		}else if (exchange.equals("sh")){
			loc = "上海";
		}
			
		return loc;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// As in the stock list, the click position is one more than the adapter index.
		Stock item = adapter.getItem(position-1);

		int count = dbProcesstor.queryCount("tb_stock",
                "code = ?",
                new String[]{item.getCode()});
		// Tapping a stock already in tb_stock does nothing, so this screen inserts no duplicate
		// rows.
		if (count==0){
			dbProcesstor.insert("tb_stock", item);
			// This flag makes setResult report RESULT_OK when leaving, so the caller reloads its
			// list.
			hasAddNewStock = true;
			adapter.notifyDataSetChanged();

			AnimationDialog dialog = DialogFactory.createPromptMaskDialog(this);
			dialog.setContentText(getString(R.string.my_stocksearch_status_succ));
			dialog.show();
		}
		
	}
}
