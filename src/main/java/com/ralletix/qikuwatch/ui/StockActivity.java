/*
 * Lists the stocks saved in the local table "tb_stock" in a pull-to-refresh list and opens a
 * detail popup for a tapped row. When the search box gains focus, StockSearchActivity starts for a
 * result, and a RESULT_OK reply reloads the list from the database. The title bar swaps between a
 * normal mode and an edit mode, and each mode tells the adapter whether to show delete controls.
 * stockAdapter is shared by these paths and is assigned only when the asynchronous query
 * completes.
 */
package com.ralletix.qikuwatch.ui;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.adapter.StockAdapter;
import com.ralletix.qikuwatch.base.BaseActivity;
import com.ralletix.qikuwatch.model.Stock;
import com.ralletix.qikuwatch.model.StockDetailModel;
import com.ralletix.qikuwatch.provider.Query;
import com.ralletix.qikuwatch.pub.CommonTitleBar;
import com.ralletix.qikuwatch.toolbox.AsyncQueryTask;
import com.ralletix.qikuwatch.toolbox.DensityUtil;
import com.ralletix.qikuwatch.widget.ClearEditText;
import com.ralletix.qikuwatch.widget.popup.PopupWindowStock;
import com.ralletix.qikuwatch.widget.refresh.PullToRefreshBase;
import com.ralletix.qikuwatch.widget.refresh.PullToRefreshListView;

import java.util.List;

public class StockActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView> {

    @InjectView(R.id.edit_stock)
    ClearEditText edit_stock;
    @InjectView(R.id.list_stock)
    PullToRefreshListView list_stock;

    ImageButton rImageButton;
    private StockAdapter stockAdapter;
    private PopupWindowStock popupWindow;

    @Override
    public void initView() {
        setContentView(R.layout.my_stock);
        // The layout must be set before injection so the edit_stock and list_stock fields can be
        // found, and the title bar starts in normal mode.
        ButterKnife.inject(this);
        changeTitleBarToNormal();
    }

    @Override
    public void initData() {
        getStockList();
    }

    @Override
    public void initEvent() {
        edit_stock.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    Intent search = new Intent();
                    search.setClass(getApplicationContext(), StockSearchActivity.class);
                    // Request code 1 is not checked when the result returns; only the result code
                    // matters.
                    startActivityForResult(search, 1);
                    // Dropping focus right away lets a later tap focus the box again, which is the
                    // only way this listener opens the search screen.
                    edit_stock.clearFocus();
                }
            }
        });

        list_stock.setOnRefreshListener(this);
        // Only pulling down from the top of the list triggers onRefresh.
        list_stock.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        list_stock.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The click position is one ahead of the adapter index, so position 1 reads item
                // 0.
                StockDetailModel detailModel = (StockDetailModel) stockAdapter.getItem(arg2 - 1);
                // A popup appears only for a row whose nowPri is set and non-empty.
                if (detailModel != null && !TextUtils.isEmpty(detailModel.nowPri)){
                    showWindow(detailModel);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK){
            // getStockList finishes later and replaces stockAdapter, so this clear and the refresh
            // below act on the adapter that was present before the reload.
            if (stockAdapter!=null)
                stockAdapter.clear();
            getStockList();
            if (stockAdapter!=null)
                stockAdapter.refresh();
        }
    }

    /**
     * Edit mode shows a finish action whose click returns to normal mode and hides the adapter's
     * delete controls; normal mode's right button does the reverse, so the two methods hand
     * control back and forth.
     */
    private void changeTitleBarToEdit(){
        CommonTitleBar.removeAllViews(this);
        CommonTitleBar.addAllTitle(this, "", getString(R.string.my_stock_edit),
                getString(R.string.my_stock_finish),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeTitleBarToNormal();
                        stockAdapter.showDelete(false);
                    }
                });
    }

    private void changeTitleBarToNormal(){
        CommonTitleBar.removeAllViews(this);
        CommonTitleBar.addLeftBackAndMidTitleAndRightImg(this,
                getString(R.string.my_stock_title),
                R.drawable.btn_right_edit,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changeTitleBarToEdit();
                        stockAdapter.showDelete(true);
                    }
                });
    }

    private void getStockList(){
        new AsyncQueryTask<List<Stock>>(){

            @Override
            public List<Stock> onStartExecute() {
                Query dbProcesstor = new Query();
                // Reads the tb_stock rows as Stock objects; the list goes to onCompleteExecute,
                // which builds a fresh adapter and attaches it to the list.
                return dbProcesstor.querylist(Stock.class, "tb_stock");
            }

            @Override
            public void onCompleteExecute(List<Stock> result) {
                stockAdapter = new StockAdapter(StockActivity.this, result);
                list_stock.setAdapter(stockAdapter);
            }
        }.start();
    }

    private void showWindow(StockDetailModel detailModel){
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;

        // The popup spans the full screen width and is 180 dip tall, converted to pixels for this
        // display's density.
        int height = new DensityUtil(getApplicationContext()).dip2px(180);
        popupWindow = new PopupWindowStock(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        }, screenWidth, height);
        popupWindow.setViewData(detailModel);
        // A focusable popup takes input focus while it is shown.
        popupWindow.setFocusable(true);

        // Gravity.BOTTOM with zero offsets pins the popup to the bottom edge of the window holding
        // list_stock.
        popupWindow.showAtLocation(list_stock,
                Gravity.BOTTOM,
                0, 0);
        popupWindow.update();
    }


    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // The refresh does not query the database again; after a 500 ms delay it only asks the
        // existing adapter to refresh, and onRefreshComplete runs even when no adapter exists yet,
        // so the pull indicator is always released.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (stockAdapter != null){
                    stockAdapter.refresh();
                }
                list_stock.onRefreshComplete();
            }
        }, 500);
    }



}
