/*
 * Backs the stock list: binding a row outside edit mode queues a background HTTP request for that
 * stock. The request's callback parses the reply into a StockDetailModel, caches it in sMap by
 * position, updates the row if it still shows that stock, and sends priced quotes to the watch
 * through CmdSyncTool. In edit mode (showChanged) rows instead show a delete icon, whose confirm
 * dialog removes the stock from the list and from the tb_stock table. Construction, refresh,
 * leaving edit mode and deletion each send the same start/end sync command.
 */
package com.ralletix.qikuwatch.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.base.FontTextView;
import com.ralletix.qikuwatch.bluetooth.CmdSyncTool;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.model.Stock;
import com.ralletix.qikuwatch.model.StockDetailModel;
import com.ralletix.qikuwatch.provider.Query;
import com.ralletix.qikuwatch.pub.ApiBuilder;
import com.ralletix.qikuwatch.toolbox.AsyncRequest;
import com.ralletix.qikuwatch.toolbox.AsyncRequestQueue;
import com.ralletix.qikuwatch.toolbox.AsyncRequestResponseListener;
import com.ralletix.qikuwatch.toolbox.HttpRequest;
import com.ralletix.qikuwatch.widget.dialog.AnimationDialog;
import com.ralletix.qikuwatch.widget.dialog.AnimationDialogClickListener;
import com.ralletix.qikuwatch.widget.dialog.DialogFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StockAdapter extends BaseAdapter {

	/**
	 * The constructor stores the caller's list reference, so deletions here remove entries from
	 * that same list object.
	 */
	private List<Stock> stock ;
	
	private Context context;
	
	private Query dbProcesstor;
		
	private AsyncRequestQueue mAsyncLoadQueue;
	
	/**
	 * Parsed quotes keyed by row position; the response callback writes entries here and getItem
	 * reads them back.
	 */
	private ConcurrentMap<Integer, StockDetailModel> sMap;
	
	/**
	 * True while in edit mode: delete icons show and no quote requests are queued.
	 */
	private boolean showChanged = false;

	public StockAdapter(Context context, List<Stock> list) {
		this.stock = list;
		this.context = context;

		mAsyncLoadQueue = new AsyncRequestQueue();

		dbProcesstor = new Query();

		sMap = new ConcurrentHashMap<Integer, StockDetailModel>();

		CmdSyncTool.syncStartEndCmd(160, (byte) 0);

	}
	
	@Override
	public int getCount() {
		return stock.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the parsed quote rather than the Stock, and null until a response for that
		// position has been stored.
		return sMap.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_stock, null);
			holder = new ViewHolder();
			holder.name = (FontTextView) convertView
					.findViewById(R.id.item_stock_name);
			holder.number = (FontTextView) convertView
					.findViewById(R.id.item_stock_number);
			holder.point = (FontTextView) convertView
					.findViewById(R.id.item_stock_point);
			holder.stockcount = (FontTextView) convertView
					.findViewById(R.id.item_stock_stockcount);
			holder.image = (ImageView) convertView
					.findViewById(R.id.item_stock_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		/* 删除按钮的显示与隐藏 */
		if (showChanged) {
			holder.image.setVisibility(View.VISIBLE);
		} else {
			holder.image.setVisibility(View.GONE);
		}

		// Each bind outside edit mode queues a fresh request, so scrolling or notifyDataSetChanged
		// fetches the visible rows' quotes again.
		if (!showChanged)
			addTask(position, holder);

		Stock sk = stock.get(position);

		// Recorded so the response callback can tell whether this recycled row still shows the
		// same stock.
		holder.stock = sk;
		holder.name.setText(sk.getName());
		holder.number.setText(sk.getCode());
		// Placeholders are reset on every bind and stay until a response for this stock updates
		// the row.
		holder.point.setText("0.0%");
		holder.stockcount.setText("0.0");
		
		/* 设置删除按钮  */
		holder.image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Uses the position from the last bind, so the dialog targets whatever index the
				// row held then.
				showDeleteDialog(position);
			}
		});

		return convertView;
	}

	public void clear() {
		mAsyncLoadQueue.release();
		// Leaves edit mode without notifying the list; refresh does the notifying.
		showChanged = false;
	}

	/**
	 * 刷新
	 */
	public void refresh() {
		clear();
		// The queue that clear released is restored before notifyDataSetChanged rebinds the rows,
		// which queues new requests.
		mAsyncLoadQueue.restore();
		CmdSyncTool.syncStartEndCmd(160, (byte) 0);
		notifyDataSetChanged();
	}

	/**
	 * 显示编辑状态
	 * 
	 * @param show
	 */
	public void showDelete(boolean show) {
		showChanged = show;
		if (!showChanged) {
			CmdSyncTool
					.syncStartEndCmd(160, (byte) 0);
		}
		notifyDataSetChanged();
	}

	/**
	 * 显示删除股票对话框
	 */
	private void showDeleteDialog(final int position) {
		final AnimationDialog dialog = DialogFactory.createConfirmDialog(context);
		// 使用列表中的股票，网络数据未加载时也能删除
		final Stock model = stock.get(position);
		String title = context.getString(R.string.my_stock_delete_tip, model.getName());
		dialog.setTitle(title);
		dialog.setLeftBtnText(context.getString(R.string.dialog_confirm_cancel));
		dialog.setMidBtnText(context.getString(R.string.dialog_confirm_ok));

		dialog.setMiddleListener(new AnimationDialogClickListener() {

			@Override
			public void onAnimationDialogClick(Object object) {
				/* 删除位置股票 */
				stock.remove(position);
				CmdSyncTool.syncStartEndCmd(160, (byte) 0);
				notifyDataSetChanged();
				// Leaving edit mode sends the sync command a second time and rebinds, so the
				// remaining rows request their quotes again.
				showDelete(false);
				/* 删除数据  */
				dbProcesstor.delete("tb_stock", "code = ?", new String[] { model.getCode() });
			}
		});
		dialog.show();
	}

	/**
	 * 获取网络股票数据
	 * 
	 * @param position
	 * @param holder
	 */
	private void addTask(int position, final ViewHolder holder) {

		// Read before the request is queued, so the callback and running() both work on this stock
		// even if the list changes later.
		final Stock sk = stock.get(position);

		AsyncRequest<String> request = new AsyncRequest<String>(context,
				new AsyncRequestResponseListener() {
					@Override
					public void onResponse(Object object) {
						if (null != object) {

							final String json = (String) object;

							try {
								final JSONObject jsonObject = new JSONObject(
										json);
								// The list's code, exchange and name go in first; parseStock then
								// fills in the quote fields from the JSON.
								StockDetailModel detailModel = new StockDetailModel();
								detailModel.setCode(sk.getCode());
								detailModel.setExchange(sk.getExchange());
								detailModel.setName(sk.getName());
								StockDetailModel.parseStock(detailModel,jsonObject);
								// Stored even when the row has since been recycled, so getItem can
								// still return it.
								sMap.put(position, detailModel);
								// A row recycled for another stock meanwhile keeps its own text.
								if (holder.stock == sk) {
									// Drops a leading sign: "+1.25" shows as "1.25", an unsigned
									// value as it is. The direction is shown by the background and
									// icon instead. A null increase throws here before the text
									// changes, so the placeholder stays.
									holder.point.setText(detailModel.increase.replaceFirst("^[+-]", ""));

									// Any value not starting with "+" takes the falling style:
									// "+1.25" shows as rising, while "-0.80" and an unsigned
									// "0.00" show as falling.
									if (detailModel.increase.startsWith("+")) {
										holder.point.setBackgroundResource(R.drawable.go_up_bg);
										Drawable drawable = context.getResources().getDrawable(R.drawable.go_up_symbol);
										// setCompoundDrawables draws with the bounds already set,
										// so they are set here to the drawable's minimum size.
										drawable.setBounds(0, 0,
												drawable.getMinimumWidth(),
												drawable.getMinimumHeight());
										holder.point.setCompoundDrawables(drawable,
												null, null, null);
									} else {
										holder.point.setBackgroundResource(R.drawable.falling_bg);
										Drawable drawable = context.getResources().getDrawable(R.drawable.falling_symbol);
										drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
										holder.point.setCompoundDrawables(drawable,null, null, null);
									}

									holder.stockcount.setText(detailModel.nowPri);
								}

								/* 股票有数据才同步 */
								if (!TextUtils.isEmpty(detailModel.nowPri)) {
									// 通知手表
									CmdSyncTool.syncStock(detailModel);
								}
							} catch (JSONException e) {
								// Parse failures are only logged, and the row keeps whatever text
								// it already had.
								e.printStackTrace();
							} catch (NullPointerException e) {
								e.printStackTrace();
							}
						}
					}
				}) {

			@Override
			protected String running() {
				Map<String, String> inputParams = new HashMap<String, String>();
				// Exchange and code are joined with no separator: exchange "sh" and code "600000"
				// give "sh600000".
				inputParams.put("sharesCodes",
						new StringBuilder().append(sk.getExchange())
								.append(sk.getCode()).toString());

				String request_url = ApiBuilder.buildParaMapToRequestURL("shares/sharesData", inputParams);

				byte[] result = HttpRequest.doGet(request_url);
				
				Debugger.d("ApiBuilder", "get stock:" + new String(result));

				// Decoded with the platform default charset, the same way as the debug log above.
				return new String(result);
			}
		};
		
		mAsyncLoadQueue.addTask(request, position);
	}
	
	class ViewHolder {
		/**
		 * The stock this row was last bound to, compared by identity in the response callback.
		 */
		Stock stock;
		FontTextView name;
		FontTextView number;
		FontTextView point;
		FontTextView stockcount;
		ImageView image;
	}

}
