/*
 * Binds a list of ChatModel messages to a chat ListView and builds the text bubble rows: avatar,
 * name, text, send status, and a timestamp shown only after gaps of three minutes or more. The
 * items list passed to the constructor is kept by reference and shared with the caller, and
 * additions and removals lock on it. A change that should not jump the list first switches
 * transcript mode to normal, then calls notifyDataSetChanged, then posts a DelayTask or handler
 * message that turns always-scroll back on, sometimes after selecting a row. Long-pressing a
 * bubble opens a popup offering copy, delete and, for failed sent texts, resend. Delete also
 * removes the stored row and fires a push-manager delete event.
 */
package com.ralletix.qikuwatch.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.model.ChatModel;
import com.ralletix.qikuwatch.model.FirendModel;
import com.ralletix.qikuwatch.provider.Query;
import com.ralletix.qikuwatch.push.PushMessageManager;
import com.ralletix.qikuwatch.toolbox.DensityUtil;
import com.ralletix.qikuwatch.toolbox.TimeTool;
import com.ralletix.qikuwatch.toolbox.UniversalImageLoadTool;
import com.ralletix.qikuwatch.ui.FirendInfoActivity;
import com.ralletix.qikuwatch.ui.LetterChatActivity;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends BaseAdapter implements OnScrollListener {

    private LayoutInflater mInflater;

    /**
     * Shared with the caller by reference; rows index into it directly, and additions and removals
     * synchronize on it.
     */
    private List<ChatModel> items;

    private ArrayList<ChatModel> xmppMsgs;

    private Context mContext;

    /**
     * Avatar URL for received rows; stays null until setFirendLogo is called.
     */
    private String firendLogo;

    /**
     * Avatar URL of the logged-in user, read once in the constructor and used for every row that
     * is not a received type.
     */
    private String myLogo;

    private ListView adapterList;

    private DensityUtil mDensityUtil;

    FrameLayout frame = null;

    ProgressBar bar = null;
    
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the adapter. Any message it gets, whatever its what value, just turns always-scroll back on;
     * updateLocalReceiptValue sends what 23.
     */
    @SuppressLint("HandlerLeak")
    public Handler delayHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	adapterList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        }
    };

    /**
     * Keeps the list rather than copying it, starts the view at its last item and registers the
     * adapter as the list's scroll listener. getScreenWidth and the avatar click handler later
     * cast mContext to Activity.
     */
    public MessageAdapter(Context context, List<ChatModel> items, ListView adapterList) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        this.items = items;
        this.adapterList = adapterList;
        this.adapterList.setSelection(items.size() - 1);
        this.adapterList.setOnScrollListener(this);
        mDensityUtil = new DensityUtil(mContext);
        myLogo = SmartWatchApplication.getLoginInfo().getPhotoUrl();
    }

    public void setFirendLogo(String firendLogo) {
        this.firendLogo = firendLogo;
    }

    /**
     * Prepends a batch of older messages at the front. For example, 20 loaded rows give
     * DelayTask(19), which selects the last inserted row, so the view stays near the rows that
     * were on top before instead of jumping to the bottom. Null or empty input gives -1, which
     * only restores always-scroll.
     */
    public void refreshList(List<ChatModel> items) {
        synchronized (this.items) {
            if (items != null && items.size() > 0) {
                this.items.addAll(0, items);
            }
            // Normal transcript mode keeps this notifyDataSetChanged from scrolling the list to
            // the bottom; the delayed task switches always-scroll back on afterwards.
            adapterList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            notifyDataSetChanged();
            delayHandler.postDelayed(new DelayTask(items != null ? items.size() - 1 : -1), 20);
        }
    }
    
    /**
     * Same prepend, but the caller picks the row: DelayTask receives selection + 1, so passing 4
     * selects row 5.
     */
    public void refreshList(List<ChatModel> items, int selection) {
        synchronized (this.items) {
            if (items != null && items.size() > 0) {
                this.items.addAll(0, items);
            }
            adapterList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            notifyDataSetChanged();
            delayHandler.postDelayed(new DelayTask(selection + 1), 20);
        }
    }

    /**
     * Appends one new message at the end and leaves transcript mode as it is, so under
     * always-scroll the list follows the new bottom row. Null is ignored.
     */
    public void refreshList(ChatModel chatModel) {
        if (chatModel != null) {
            synchronized (items) {
                items.add(chatModel);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Removes only the first message whose msgid matches. Breaking right after remove keeps the
     * for-each iterator from advancing over the changed list. Null or empty ids do nothing, and
     * unlike delete no database row is touched.
     */
    public void deleteRecord(String msgid) {
        if (!TextUtils.isEmpty(msgid)) {
            synchronized (items) {
                for (ChatModel model : items) {
                    if (model.msgid.equals(msgid)) {
                        items.remove(model);
                        notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    }

    public ArrayList<ChatModel> getXmppMsgs() {
        return xmppMsgs;
    }

    public void setXmppMsgs(ArrayList<ChatModel> xmppMsgs) {
        this.xmppMsgs = xmppMsgs;
    }

    /**
     * Row-type codes 1 to 8; getItemViewType returns 0 for any contenttype not mapped here.
     */
    public interface ViewType {
        int COM_RECEIVE_TEXT = 1;
        int COM_SEND_TEXT = 2;
        int COM_RECEIVE_VOICE = 3;
        int COM_SEND_VOICE = 4;
        int COM_RECEIVE_PICTURE = 5;
        int COM_SEND_PICTURE = 6;
        int COM_RECEIVE_LOCATION = 7;
        int COM_SEND_LOCATION = 8;
    }

    @Override
    public int getItemViewType(int position) {
        ChatModel message = items.get(position);
        int type = 0;
        // Maps each ChatModel content constant to its ViewType code; an unmapped content type
        // stays 0, which getViewTypeCount still covers.
        switch (message.contenttype) {
            case ChatModel.CONTENT_TYPE_TEXT_RECEIVE:
                type = ViewType.COM_RECEIVE_TEXT;
                break;
            case ChatModel.CONTENT_TYPE_TEXT_SEND:
                type = ViewType.COM_SEND_TEXT;
                break;
            case ChatModel.CONTENT_TYPE_AUDIO_RECEIVE:
                type = ViewType.COM_RECEIVE_VOICE;
                break;
            case ChatModel.CONTENT_TYPE_AUDIO_SEND:
                type = ViewType.COM_SEND_VOICE;
                break;
            case ChatModel.CONTENT_TYPE_PICTURE_RECEIVE:
                type = ViewType.COM_RECEIVE_PICTURE;
                break;
            case ChatModel.CONTENT_TYPE_PICTURE_SEND:
                type = ViewType.COM_SEND_PICTURE;
                break;
            case ChatModel.CONTENT_TYPE_LOCATION_RECEIVE:
                type = ViewType.COM_RECEIVE_LOCATION;
                break;
            case ChatModel.CONTENT_TYPE_LOCATION_SEND:
                type = ViewType.COM_SEND_LOCATION;
                break;
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Types 0 to 8 (see getItemViewType).
        return 9;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so they shift whenever history is prepended or a row is
        // deleted.
        return position;
    }

    /**
     * Inflates and binds the two text layouts: right for sent messages, left for received ones.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ChatModel message = items.get(position);
        final int viewType = getItemViewType(position);
        ViewHolder leftTextHolder = null;
        ViewHolder rightTextHolder = null;

        ViewHolder viewholder = null;
        // A recycled view is reused only if the type tag stored under the sendtime id matches. The
        // holder itself is stored under the chatcontent id, so each view carries two tags.
        if (convertView != null
                && (Integer) convertView
                        .getTag(R.id.txt_chatactivity_item_msg_text_sendtime) == viewType) {
            if (viewType == ViewType.COM_SEND_TEXT) {
                rightTextHolder = (ViewHolder) convertView
                        .getTag(R.id.txt_chatactivity_item_msg_text_chatcontent);
                viewholder = rightTextHolder;
            } else if (viewType == ViewType.COM_RECEIVE_TEXT) {
                leftTextHolder = (ViewHolder) convertView
                        .getTag(R.id.txt_chatactivity_item_msg_text_chatcontent);
                viewholder = leftTextHolder;
            }
        } else {
            if (viewType == ViewType.COM_SEND_TEXT) {
                rightTextHolder = new ViewHolder();
                convertView = mInflater
                        .inflate(R.layout.letter_chat_item_msg_text_right, null);
                rightTextHolder.content = (TextView) convertView
                        .findViewById(R.id.txt_chatactivity_item_msg_text_chatcontent);
                rightTextHolder.pb = (ProgressBar) convertView
                        .findViewById(R.id.pb_chatactivity_receipt);
                rightTextHolder.receipt = (ImageView) convertView.findViewById(R.id.iv_chatactivity_receipt);
                rightTextHolder.name = (TextView) convertView
                        .findViewById(R.id.txt_chatactivity_item_msg_text_username);
                rightTextHolder.time = (TextView) convertView
                        .findViewById(R.id.txt_chatactivity_item_msg_text_sendtime);
                rightTextHolder.img = (ImageView) convertView
                        .findViewById(R.id.iv_chatactivity_item_msg_text_userhead);
                viewholder = rightTextHolder;
                convertView
                        .setTag(R.id.txt_chatactivity_item_msg_text_chatcontent,
                                rightTextHolder);
            } else if (viewType == ViewType.COM_RECEIVE_TEXT) {
                leftTextHolder = new ViewHolder();
                convertView = mInflater
                        .inflate(R.layout.letter_chat_item_msg_text_left, null);
                leftTextHolder.content = (TextView) convertView
                        .findViewById(R.id.txt_chatactivity_item_msg_text_chatcontent);
                leftTextHolder.name = (TextView) convertView
                        .findViewById(R.id.txt_chatactivity_item_msg_text_username);
                leftTextHolder.time = (TextView) convertView
                        .findViewById(R.id.txt_chatactivity_item_msg_text_sendtime);
                leftTextHolder.img = (ImageView) convertView
                        .findViewById(R.id.iv_chatactivity_item_msg_text_userhead);
                viewholder = leftTextHolder;
                convertView
                        .setTag(R.id.txt_chatactivity_item_msg_text_chatcontent,
                                leftTextHolder);
            }
            // Records the row type so later calls can tell whether this view fits a row of another
            // type.
            convertView.setTag(R.id.txt_chatactivity_item_msg_text_sendtime,
                    viewType);
        }
        
        // Set again on every bind so the listener captures this row's position; returning false
        // leaves the long click unconsumed.
        viewholder.content.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				showCopyPopupWindow(v, position);
        		return false;
			}
		});

        // A bubble may be at most the screen width minus the pixel size of 125dp. If dip2px(125)
        // gives 375 on a 1080px-wide screen, the text wraps at 705px.
        if (message.contenttype == ViewType.COM_RECEIVE_TEXT) {
            int maxLength = getScreenWidth()
                    - mDensityUtil.dip2px(125);
            leftTextHolder.content.setMaxWidth(maxLength);
            leftTextHolder.content.setText(message.content);
        } else if(message.contenttype == ViewType.COM_SEND_TEXT){
            int maxLength = getScreenWidth()
                    - mDensityUtil.dip2px(125);
            rightTextHolder.content.setMaxWidth(maxLength);
            rightTextHolder.content.setText(message.content);
            
            // Sending shows only the spinner and success shows the tick. Any other status shows
            // the tip icon, and only SEND_ERROR also enables resend in the long-press popup.
            if(message.status == ChatModel.SEND_SENDING){
                (rightTextHolder.receipt).setImageResource(0);
                (rightTextHolder.receipt).setVisibility(View.GONE);
                (rightTextHolder.pb).setVisibility(View.VISIBLE);
            }else if(message.status == ChatModel.SEND_SUCCESS){
                (rightTextHolder.pb).setVisibility(View.GONE);
                (rightTextHolder.receipt).setImageResource(R.drawable.tick);
                (rightTextHolder.receipt).setVisibility(View.VISIBLE);
            }else {
            	(rightTextHolder.pb).setVisibility(View.GONE);
            	rightTextHolder.receipt.setImageResource(R.drawable.tipicon);
            	rightTextHolder.receipt.setVisibility(View.VISIBLE);
            }
        }
        // The concatenation keeps a null username from reaching setText as null; it shows as the
        // text "null".
        viewholder.name.setText("" + message.username);

        // Received rows show the friend's avatar; all others show the user's own.
        if(message.contenttype == ViewType.COM_RECEIVE_TEXT || message.contenttype == ViewType.COM_RECEIVE_VOICE 
        		|| message.contenttype == ViewType.COM_RECEIVE_LOCATION || message.contenttype == ViewType.COM_RECEIVE_PICTURE){
            UniversalImageLoadTool.displayImage(firendLogo, viewholder.img, R.drawable.face_default_small);
        }else {
            UniversalImageLoadTool.displayImage(myLogo, viewholder.img, R.drawable.face_default_small);
        }
        
        if(message.contenttype == ViewType.COM_RECEIVE_VOICE || message.contenttype == ViewType.COM_RECEIVE_TEXT 
        		|| message.contenttype == ViewType.COM_RECEIVE_PICTURE || message.contenttype == ViewType.COM_RECEIVE_LOCATION){
        	// Avatar taps react only on received rows. A known friend is loaded from tb_firend by
        	// sender id and opened in FirendInfoActivity for result with request code 1; otherwise
        	// the context is cast to LetterChatActivity to show its not-a-friend dialog.
        	viewholder.img.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(FirendModel.isMyFirend(message.fromsubjid)){
						Query dbProcesstor = new Query();
						FirendModel firendModel = dbProcesstor.query(FirendModel.class, "tb_firend", " id = ?", new String[] { message.fromsubjid });
						Intent infoIntent = new Intent();
						infoIntent.setClass(mContext, FirendInfoActivity.class);
						infoIntent.putExtra("model", firendModel);
						infoIntent.putExtra("isfromchat", true);
						((Activity) mContext).startActivityForResult(infoIntent, 1);
					}else {
						LetterChatActivity chatActivity = (LetterChatActivity) mContext;
						chatActivity.showNotFirendDialog();
					}
				}
			});
        }

        // The time label appears on the first row and wherever at least 180000 ms passed since the
        // previous message. For example, msgtime 1000000 after 900000 is a 100000 ms gap, so the
        // label is hidden.
        if ((position - 1) >= 0) {
            ChatModel lastMessage = items
                    .get(position - 1);
            long span = message.msgtime - lastMessage.msgtime;
            // 三分钟
            if (span < 3 * 60 * 1000) {
                viewholder.time.setVisibility(View.GONE);
            } else {
            	viewholder.time.setText(TimeTool.getSecondsDateStringWithMilles(message.msgtime));
                viewholder.time.setVisibility(View.VISIBLE);
            }

        } else {
            viewholder.time.setText(TimeTool.getSecondsDateStringWithMilles(message.msgtime));
            viewholder.time.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * receipt and pb exist only in the right (send) layout; received rows leave them null.
     */
    private class ViewHolder {
        // 头像
        ImageView img;
        // 发送消息的人
        TextView name;
        // 正文
        TextView content;
        // 发送时间
        TextView time;
        
        ImageView receipt;
        
        ProgressBar pb;
        
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE:
                break;

            case OnScrollListener.SCROLL_STATE_FLING:
                break;

            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                break;
        }
    }

    /**
     * Needs mContext to be an Activity; returns the default display's width in pixels.
     */
    @SuppressWarnings("deprecation")
    private int getScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Locks on the adapter, not on items as the list mutators do. It sets the status of the first
     * message with a matching id and redraws without jumping; 23 ms later the handler restores
     * always-scroll. An unknown id still triggers the redraw.
     */
    public synchronized void updateLocalReceiptValue(String messageid, int status) {
    	for (ChatModel msg : items) {
			if(msg.msgid.equals(messageid)){
				msg.status = status;
				break;
			}
		}
    	adapterList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
    	notifyDataSetChanged();
    	delayHandler.sendEmptyMessageDelayed(23, 23);
    }
    
    /**
     * Popup for a long-pressed bubble: 150dp wide when resend is offered, 100dp otherwise. It is
     * centred horizontally over the bubble and placed 60px above its top edge.
     */
    private void showCopyPopupWindow(View parent, final int position){
    	int [] location = new int[2];
    	int anchorCenter[] = new int[2];
        parent.getLocationOnScreen(location);
        final ChatModel model = (ChatModel) getItem(position);
    	final PopupWindow pop = new PopupWindow(mContext);
        View contentView = mInflater.inflate(R.layout.pop_copywindow, null);
        pop.setContentView(contentView);
        DensityUtil densityUtil = new DensityUtil(mContext);
        if(model.contenttype == ViewType.COM_SEND_TEXT && model.status == ChatModel.SEND_ERROR){
        	pop.setWidth(densityUtil.dip2px(150));
        }else {
        	pop.setWidth(densityUtil.dip2px(100));
		}
        pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // For example, a bubble at x=200 that is 400px wide, with a 300px popup, gives 200 + 200 -
        // 150 = 250, so the popup's centre lines up with the bubble's.
        anchorCenter[0] = location[0] + (parent.getWidth()/2) - (pop.getWidth()/2);
        anchorCenter[1] = location[1] - 60;
        
        pop.setOutsideTouchable(true);
      //这里为了使触摸屏幕后，popWindow自动消息需要设置背景颜色  
        ColorDrawable dw = new ColorDrawable(0x0); 
        pop.setBackgroundDrawable(dw);  
        pop.setAnimationStyle(R.style.letterChat_style);
        TextView resend = (TextView) contentView.findViewById(R.id.tv_letterchat_pop_resend);
        TextView delete = (TextView) contentView.findViewById(R.id.tv_letterchat_pop_delete);
        TextView copy = (TextView) contentView.findViewById(R.id.tv_letterchat_pop_copy);
        View line = contentView.findViewById(R.id.line_letterchat_pop);
        // Resend is shown only for sent text whose status is SEND_ERROR, the same test that chose
        // the wider popup above.
        if(model.contenttype == ViewType.COM_SEND_TEXT && model.status == ChatModel.SEND_ERROR){
        	resend.setVisibility(View.VISIBLE);
        	line.setVisibility(View.VISIBLE);
        	resend.setOnClickListener(new OnClickListener() {
        		
        		@Override
        		public void onClick(View v) {
        			pop.dismiss();
        			resendChatMessage(model);
        		}
        	});
        }
        // Delete and copy use the position captured when the popup opened; copy reads that item's
        // content at click time.
        delete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pop.dismiss();
				delete(position);
			}
		});
        copy.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pop.dismiss();
				String text = ((ChatModel)getItem(position)).content;
				copy(text);
			}
		});
        pop.showAtLocation(parent, Gravity.LEFT | Gravity.TOP, anchorCenter[0], anchorCenter[1]);
    }
    
    /**
     * Acts only when hosted by LetterChatActivity. It marks the message as sending so the row
     * shows the spinner again, refreshes without jumping, then hands the model to the activity to
     * send.
     */
    private void resendChatMessage(ChatModel model){
    	if(mContext instanceof LetterChatActivity){
    		model.status = ChatModel.SEND_SENDING;
    		adapterList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        	notifyDataSetChanged();
    		delayHandler.postDelayed(new DelayTask(-1), 20);
    		LetterChatActivity chatActivity = (LetterChatActivity) mContext;
    		chatActivity.resendChat(model);
    	}
	}
    
    /**
     * Puts the plain text on the clipboard through the android.text ClipboardManager, then
     * confirms with a short toast.
     */
    private void copy(String text){
    	ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE); 
    	cmb.setText(text);
    	Toast.makeText(mContext, mContext.getString(R.string.friend_chat_copytip), Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Removes the row under the items lock, then deletes its tb_chat record by _id and tells
     * PushMessageManager the peer id and that _id. The peer is the sender for received text and
     * the recipient for every other type.
     */
    private void delete(int position){
    	synchronized (items) {
    		ChatModel chatModel = (ChatModel) getItem(position);
    		int id = chatModel._id;
    		String peerId;
    		if(chatModel.contenttype == ViewType.COM_RECEIVE_TEXT){
    			peerId = chatModel.fromsubjid;
    		}else {
    			peerId = chatModel.tosubjid;
			}
    		items.remove(position);
    		adapterList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
    		notifyDataSetChanged();
    		delayHandler.postDelayed(new DelayTask(-1), 20);
    		Query dbProcesstor = new Query();
    		dbProcesstor.delete("tb_chat", "_id = ?", new String[]{id + ""});
    		PushMessageManager.getInstance().triggerMessageDeleteReceive(peerId, id);
		}
    }
    
    /**
     * Runs about 20 ms after a refresh. A value of -1 only turns always-scroll back on. Any other
     * value first selects that row, then restores always-scroll so later appended messages follow
     * the bottom again.
     */
    class DelayTask implements Runnable {
    	
    	int selection;
    	
    	public DelayTask(int selection) {
    		this.selection = selection;
    	}
        @Override
        public void run() {
        	if(selection == -1){
        		adapterList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        	}else {
        		adapterList.setSelection(selection);
        		adapterList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			}
        }
    }

}
