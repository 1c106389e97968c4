/*
 * Shows the signed-in user's friends and a row for pending friend requests. The list is read from
 * the local tb_firend table first. When that table is empty, the list is fetched from the server
 * and cached locally, or a no-friends tip is shown if there are neither friends nor requests in
 * tb_frquest. Two ViewStubs hold the content and the tip; each is inflated at most once and then
 * toggled, and the content views stay null until the content stub inflates. sourceList holds the
 * full list, while search, the side letter bar and results from the detail screen act on the
 * adapter's shown data. A push listener, registered in showNewFriend and removed in onStop,
 * updates the request badge.
 */
package com.ralletix.qikuwatch.ui;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.adapter.CommViewHolder;
import com.ralletix.qikuwatch.adapter.SorterAdapter;
import com.ralletix.qikuwatch.base.BaseActivity;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.model.FirendModel;
import com.ralletix.qikuwatch.provider.Query;
import com.ralletix.qikuwatch.pub.ApiBuilder;
import com.ralletix.qikuwatch.pub.CommonTitleBar;
import com.ralletix.qikuwatch.pub.RequestWrapper;
import com.ralletix.qikuwatch.pub.ResponseResult;
import com.ralletix.qikuwatch.pub.ResponseResultCode;
import com.ralletix.qikuwatch.push.FriendRequestMessage;
import com.ralletix.qikuwatch.push.PushMessageManager;
import com.ralletix.qikuwatch.push.Utils;
import com.ralletix.qikuwatch.toolbox.AsyncQueryTask;
import com.ralletix.qikuwatch.toolbox.IntentUtils;
import com.ralletix.qikuwatch.toolbox.UniversalImageLoadTool;
import com.ralletix.qikuwatch.widget.ProgressLayout;
import com.ralletix.qikuwatch.widget.popup.APopupWindow;
import com.ralletix.qikuwatch.widget.popup.ArrowPullDownPopupWindow;
import com.ralletix.qikuwatch.widget.popup.PopupWindowFactory;
import com.ralletix.qikuwatch.widget.sorter.CharacterParser;
import com.ralletix.qikuwatch.widget.sorter.SideBar;
import com.ralletix.qikuwatch.widget.swipemenu.XSwipeMenuListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 好友列表
 */
public class FriendActivity extends BaseActivity implements PushMessageManager.OnRequestMessageReceiveListener {

    @InjectView(R.id.linear)
    LinearLayout mLayout;
    @InjectView(R.id.stub_friend_content)
    ViewStub mStubContent;
    @InjectView(R.id.stub_friend_tip)
    ViewStub mStubTip;

    /**
     * Set true by onHasFriend and false by onNoFriend.
     */
    boolean hasFriend = false;
    /**
     * Set by pushes, cleared when the new-friend row is opened, and recomputed from Utils in
     * showNewFriend.
     */
    boolean hasNewFriendRequest = false;
    /**
     * Number of friend-request rows addressed to this user, counted once in initData; a server
     * reply with no friends shows the tip only when this is zero.
     */
    int count;

    EditText mSearchEditText;
    XSwipeMenuListView mListView;
    SideBar sideBar;

    ImageView newFriendLogo;
    ImageView newFriendIcon;
    RelativeLayout mNewFriendLayout;

    /**
     * Full unfiltered friend list that the search filter starts from; filterData passes this same
     * list, not a copy, when the search text is empty.
     */
    List<FirendModel> sourceList;

    private CharacterParser characterParser;
    private FirendAdapter firendAdapter;

    /**
     * Inflated stub layouts; each stays null until its stub is inflated, and a non-null value is
     * what prevents a second inflate.
     */
    View stubTipLayout;
    View stubContentLayout;
    ImageButton rightBtn;

    /**
     * Only the friend-list query is kept here so onDestroy can cancel it; the request query in
     * showNewFriend is not tracked.
     */
    AsyncQueryTask<List<FirendModel>> mAsyncQueryTask;

    /**
     * Adapter-data index of the friend last opened in the detail screen, read when that screen
     * returns; -1 means none.
     */
    int lastClickPosition = -1;
    /**
     * When true, leaving by the title back button or the back key first opens HomeActivity.
     */
    boolean isFromNotification = false;

    ProgressLayout progressLayout;

    @Override
    public void initView() {
        setContentView(R.layout.friend_main);
        ButterKnife.inject(this);
        // The left listener opens HomeActivity before finishing when the screen came from a
        // notification, matching onKeyDown; the right button opens the add popup.
        CommonTitleBar
                .addLeftBackAndMidTitleAndRightImg(FriendActivity.this,
                        0,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (isFromNotification) {
                                    IntentUtils.startActivity(FriendActivity.this, HomeActivity.class);
                                }
                                finish();
                            }
                        },
                        getString(R.string.friend__title),
                        R.drawable.selector_common_add,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                onAddClick();
                            }
                        }

                );
        // id of the title bar's right button
        rightBtn = (ImageButton) findViewById(CommonTitleBar.rightDrawableId);
        progressLayout = ProgressLayout.getProgressLayout(this);
        mLayout.invalidate();
        // Read from the "isnotify" extra; the back listener reads the flag only when clicked, so
        // setting it after the title bar is built still works.
        isFromNotification = getIntent().getBooleanExtra("isnotify", false);
    }

    @Override
    public void initData() {
        characterParser = CharacterParser.getInstance();
        Query dbProcesstor = new Query();
        String uid = SmartWatchApplication.UserSession.Uid;
        // Counts pending requests for this user; any request inflates the content layout before
        // the friend list loads, so the new-friend row can be reached.
        count = dbProcesstor.queryCount("tb_frquest", "toid = ?", new String[]{uid});
        if (count > 0) {
            onHasFriend();
        }

        getFriendListFromLocal();
    }

    @Override
    public void initEvent() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecks the request badge each time the screen returns, for example after
        // NewFirendActivity, and re-registers the push listener.
        showNewFriend();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the add in showNewFriend, so pushes stop updating the badge while the screen
        // is stopped.
        PushMessageManager.getInstance().removeRequestMessageReceiveListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mAsyncQueryTask != null){
            mAsyncQueryTask.cancel();
            mAsyncQueryTask = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Starts HomeActivity and then lets the default handling close this screen; other keys
        // pass straight through.
        if (keyCode == event.KEYCODE_BACK) {
            if (isFromNotification) {
                IntentUtils.startActivity(FriendActivity.this, HomeActivity.class);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results leave the list as it is; data is only read for RESULT_OK.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // 200 comes from NewFirendActivity, opened from the new-friend row; handling requests
            // there can add friends, so the list is reloaded from the local table.
            case 200:
                getFriendListFromLocal();
                break;
            // 100 comes from FirendInfoActivity, opened by an item click that stored
            // lastClickPosition.
            case 100:
                boolean isDelete = data.getBooleanExtra("isdelete", false);
                // The list shown may be a search result, so the same friend object is also
                // replaced or removed in sourceList (by identity: equals compares remarks only).
                if (isDelete) {
                    FirendModel deleted = firendAdapter.getData().remove(lastClickPosition);
                    // Walks backwards so removing index i does not shift the entries still to be
                    // checked.
                    for (int i = sourceList.size() - 1; i >= 0; i--) {
                        if (sourceList.get(i) == deleted) {
                            sourceList.remove(i);
                        }
                    }
                    lastClickPosition = -1;
                    firendAdapter.notifyDataSetChanged();
                } else {
                    // The detail screen returns the edited friend as a parcel under "model", and
                    // it replaces the clicked entry in both lists.
                    FirendModel model = data.getParcelableExtra("model");
                    FirendModel old = firendAdapter.getData().set(lastClickPosition, model);
                    for (int i = 0; i < sourceList.size(); i++) {
                        if (sourceList.get(i) == old) {
                            sourceList.set(i, model);
                        }
                    }
                    firendAdapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 显示新的好友,有则显示请求logo信息
     */
    private void showNewFriend() {
        // Reads the newest tb_frquest row (ordered by sendtime descending, one row) off the main
        // thread; the result is null when the table is empty.
        new AsyncQueryTask<FriendRequestMessage>() {
            @Override
            public FriendRequestMessage onStartExecute() {
                Query dbProcesstor = new Query();
                List<FriendRequestMessage> newFriends = dbProcesstor.querylistWithPage(
                        FriendRequestMessage.class, "tb_frquest", "sendtime desc", 1, 0);
                return newFriends.size() > 0 ? newFriends.get(0) : null;
            }

            @Override
            public void onCompleteExecute(FriendRequestMessage result) {

                // The badge follows the flag from Utils, not the row count. If the flag is set and
                // a row exists, that sender's logo is shown; if the flag is set with no row,
                // nothing changes; if the flag is clear, the avatar resets to the default face.
                hasNewFriendRequest = Utils.hasNewFriend(getApplicationContext());
                if (hasNewFriendRequest) {
                    if (result != null) {
                        showNewFriendEnable(result.log, true);
                    }
                } else {
                    showNewFriendEnable(null, false);
                }
            }
        }.start();

        // Removing first keeps the listener registered once, since this runs on every resume and
        // again when the content stub first inflates.
        PushMessageManager.getInstance().removeRequestMessageReceiveListener(this);
        PushMessageManager.getInstance().addRequestMessageReceiveListener(this);
    }

    private void onNoFriend() {
        hasFriend = false;
        if (mStubTip != null) {
            // A ViewStub can be inflated only once, so the inflated layout is kept and later calls
            // only toggle visibility.
            if (stubTipLayout == null) {
                stubTipLayout = mStubTip.inflate();
                stubTipLayout.setVisibility(View.VISIBLE);
            } else {
                stubTipLayout.setVisibility(View.VISIBLE);
            }
            if (stubContentLayout != null) {
                stubContentLayout.setVisibility(View.GONE);
            }
        }
    }

    private void onHasFriend() {
        hasFriend = true;
        if (mStubContent != null) {

            // The first call inflates the content and looks up its child views; until then
            // mListView, sideBar, the search box and the new-friend views are null.
            if (stubContentLayout == null) {
                stubContentLayout = mStubContent.inflate();
                mSearchEditText = (EditText) stubContentLayout.findViewById(R.id.edit_addworldtime_search);
                sideBar = (SideBar) stubContentLayout.findViewById(R.id.sidrbar);
                mListView = (XSwipeMenuListView) stubContentLayout.findViewById(R.id.lv_friend_content);
                newFriendLogo = (ImageView) stubContentLayout.findViewById(R.id.iv_friend_content_img);
                newFriendIcon = (ImageView) stubContentLayout.findViewById(R.id.iv_friend_icon);
                mNewFriendLayout = (RelativeLayout) stubContentLayout.findViewById(R.id.relative_content_newfriend);
                mNewFriendLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hasNewFriendRequest = false;
                        // Request code 200 makes onActivityResult reload the friend list when the
                        // request screen returns OK.
                        IntentUtils.startResultActivity(FriendActivity.this, NewFirendActivity.class, 200);
                    }
                });

                initOtherViews();
                // Re-runs the badge check now that the new-friend views exist, because the check
                // started in onResume does nothing while the content is not inflated.
                showNewFriend();
            }
            mListView.requestFocus();

            if (stubTipLayout != null) {
                stubTipLayout.setVisibility(View.GONE);
            }
            stubContentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing until the content stub has been inflated. With enable, the badge icon is shown
     * and the logo is loaded into the avatar, with face_default_small passed as the default image;
     * without it, the avatar is reset to face_default_small and the badge is hidden.
     */
    private void showNewFriendEnable(String logo, boolean enable) {
        if (stubContentLayout != null) {
            if (enable) {
                newFriendIcon.setVisibility(View.VISIBLE);
                newFriendLogo.setVisibility(View.VISIBLE);
                UniversalImageLoadTool.displayImage(logo, newFriendLogo, R.drawable.face_default_small);
            } else {
                newFriendLogo.setVisibility(View.VISIBLE);
                newFriendLogo.setImageResource(R.drawable.face_default_small);
                newFriendIcon.setVisibility(View.GONE);
            }
        }
    }

    private void initOtherViews() {

        mListView.setPullRefreshEnable(false);

        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every change, so clearing the box restores the full list.
                filterData(s.toString());

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // -1 means no item starts with the touched letter (or no list is loaded yet), so
                // the list is not scrolled.
                int position = firendAdapter == null ? -1 : firendAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    // setSelection counts header rows, so the header count is added to the adapter
                    // index.
                    mListView.setSelection(position + mListView.getHeaderViewsCount());
                }
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions include one header row above the friends, so position 1 is
                // adapter index 0. The index refers to the adapter's current data, which may be a
                // search result.
                lastClickPosition = position - 1;
                FirendModel model = firendAdapter.getItem(position - 1);
                Intent infoIntent = new Intent();
                infoIntent.setClass(getApplicationContext(), FirendInfoActivity.class);
                infoIntent.putExtra("model", model);
                // Request code 100 sends the edited or deleted friend back to onActivityResult.
                startActivityForResult(infoIntent, 100);
            }
        });
    }

    private void onAddClick() {

        // The popup is anchored to the title bar's add button and offers two entries, adding from
        // contacts and adding by group, each opening its own screen without a result.
        ArrowPullDownPopupWindow popupWindow = PopupWindowFactory.buildPulldownPopupWindowWithArrow(getApplicationContext(), rightBtn);
        popupWindow.setLayoutWidth(200f);
        popupWindow.setDivideHeight(0.5f);
        popupWindow.setYoff(0);
        popupWindow.addArrowIcon(R.drawable.add_pop_arrow);
        popupWindow.setArrowIconShowRight(25);
        popupWindow.addItem(getString(R.string.friend_addfriend_fromecontacts), new APopupWindow.onClickItemListener() {
            @Override
            public void clickItem(View v) {
                IntentUtils.startActivity(FriendActivity.this, AddFirendFCActivity.class);
            }
        }, APopupWindow.ItemPosition.TOP);

        popupWindow.addItem(getString(R.string.friend_addfriend_groupadd), new APopupWindow.onClickItemListener() {
            @Override
            public void clickItem(View v) {
                IntentUtils.startActivity(FriendActivity.this, AddFirendFGActivity.class);
            }
        }, APopupWindow.ItemPosition.BOTTOM);
        popupWindow.show();
    }

    private void getFriendListFromLocal() {
        // Kept in a field so onDestroy can cancel it.
        mAsyncQueryTask = new AsyncQueryTask<List<FirendModel>>() {
            @Override
            public List<FirendModel> onStartExecute() {
                String uid = SmartWatchApplication.UserSession.Uid;
                Query dbProcesstor = new Query();
                return dbProcesstor.querylist(FirendModel.class, "tb_firend", "toid = ? ",
                        new String[]{uid}, null);
            }

            @Override
            public void onCompleteExecute(List<FirendModel> result) {
                // An empty local table triggers the server request, whose handler chooses between
                // the tip and the content.
                if (result.size() == 0) {
                    getFriendListFromServer();
                } else {
                    // onHasFriend runs before setAdapter because it inflates the content stub that
                    // creates mListView.
                    onHasFriend();
                    sourceList = result;
                    firendAdapter = new FirendAdapter(FriendActivity.this, sourceList, R.layout.firend_stub_content_item);
                    mListView.setAdapter(firendAdapter);
                    progressLayout.showContent();
                }
            }
        };
        mAsyncQueryTask.start();
    }

    private void getFriendListFromServer() {
        RequestWrapper requestWrapper = new RequestWrapper(getApplicationContext());
        String request_url = ApiBuilder.buildParaMapToRequestURL("friend/friendList", null);
        requestWrapper.doGet(request_url, new RequestWrapper.WrapperResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject t) {

                Debugger.d("friend", "get friend list:" + t.toString());

                ResponseResult result = ResponseResult.buildResponse(t);
                // Only code 200 updates the screen; any other code shows the load error.
                if (result._code == ResponseResultCode.Ok) {
                    sourceList = FirendModel.parse(t);
                    // The tip is shown only when the server returns no friends and there are no
                    // pending requests. For example, with 0 friends and 2 requests the content is
                    // shown with an empty list, so the new-friend row stays usable, and the empty
                    // list is cached.
                    if (sourceList.size() == 0 && count == 0) {
                        onNoFriend();
                    } else {
                        // The cache is rewritten from a copy of this list (the adapter sorts the
                        // list while the copy is written), so the next visit can load it locally.
                        addFriendToLocal(new ArrayList<FirendModel>(sourceList));
                        onHasFriend();
                        firendAdapter = new FirendAdapter(FriendActivity.this, sourceList, R.layout.firend_stub_content_item);
                        mListView.setAdapter(firendAdapter);
                    }
                    progressLayout.showContent();
                } else {
                    progressLayout.showErrorText();
                }
            }
        }, new RequestWrapper.WrapperErrorListener() {
            @Override
            public void onErrorResponse(String jsonError) {
                // Request errors show the message both in the progress layout and as a short
                // toast.
                Debugger.d("friend", "error:" + jsonError);
                progressLayout.showErrorText(jsonError);
                showTipToast(jsonError, Toast.LENGTH_SHORT);
            }
        });

    }

    /**
     * Rewrites the local cache on a background thread: the delete passes no where clause or
     * arguments, then each model is inserted in list order. Nothing waits for the thread to
     * finish.
     */
    private void addFriendToLocal(final List<FirendModel> firends) {
        new Thread() {
            @Override
            public void run() {
                Query dbProcesstor = new Query();
                dbProcesstor.delete("tb_firend", null, null);
                for (FirendModel model : firends) {
                    dbProcesstor.insert("tb_firend", model);
                }
            }
        }.start();

    }

    private void filterData(String filterStr) {
        // Pending requests can show the search box before any friend list is loaded.
        if (firendAdapter == null) {
            return;
        }
        List<FirendModel> filterDateList = new ArrayList<FirendModel>();

        // An empty search uses sourceList itself, so the sort below works on that list and not on
        // a copy.
        if (TextUtils.isEmpty(filterStr)) {
            filterDateList = sourceList;
        } else {
            filterDateList.clear();
            for (FirendModel sortModel : sourceList) {
                String name = sortModel.getName();
                String remark = sortModel.getRemarkname();
                // A friend matches when its name contains the text as typed, or when the
                // getSelling form of the name, lowercased, starts with the lowercased text; for
                // example "an" matches "Dan". Only friends that fail both tests are checked
                // against a non-empty remark in the same way, so each friend is added at most
                // once.
                if (name.indexOf(filterStr.toString()) != -1 ||
                        characterParser.getSelling(name).toLowerCase(Locale.getDefault())
                                .startsWith(filterStr.toString().toLowerCase(Locale.getDefault()))) {
                    filterDateList.add(sortModel);
                } else {
                    if (!TextUtils.isEmpty(remark)) {
                        if (remark.indexOf(filterStr.toString()) != -1 ||
                                characterParser.getSelling(remark).toLowerCase(Locale.getDefault())
                                        .startsWith(filterStr.toString().toLowerCase(Locale.getDefault()))) {
                            filterDateList.add(sortModel);

                        }
                    }
                }
            }
        }
        // The sorted result replaces what the adapter shows, and item clicks and onActivityResult
        // index into that shown list.
        SorterAdapter.sort(filterDateList);
        firendAdapter.notifyDataSetChanged(filterDateList);
    }

    /**
     * Push callback for a new request: it shows the content layout if needed, sets the flag and
     * shows the sender's logo with the badge.
     */
    @Override
    public boolean onRequestMessageReceive(FriendRequestMessage message) {
        onHasFriend();
        hasNewFriendRequest = true;
        showNewFriendEnable(message.log, true);
        return false;
    }

    /**
     * Binds one friend per row of the sorted list, with section lookups taken from SorterAdapter.
     */
    private class FirendAdapter extends SorterAdapter<FirendModel> {

        public FirendAdapter(Context context, List<FirendModel> mDatas, int itemLayoutId) {
            super(context, mDatas, itemLayoutId);
        }


        @Override
        public void convert(CommViewHolder helper, FirendModel model) {
            ImageView img = helper.getView(R.id.iv_content_item_img);
            UniversalImageLoadTool.displayImage(model.getImg(), img, R.drawable.face_default_small);

            String name;
            // A set remark is shown in place of the name.
            if (TextUtils.isEmpty(model.getRemarkname())) {
                name = model.getName();
            } else {
                name = model.getRemarkname();
            }
            helper.setText(R.id.tv_content_item_name, name);


            TextView letter = helper.getView(R.id.tv_content_item_letter);
            // The letter header appears only on the first row of its section. With names sorted as
            // A, A, B, rows 0 and 2 show their letter, while row 1 hides it because its section
            // starts at row 0.
            int section = getSectionForPosition(helper.getPosition());
            if (helper.getPosition() == getPositionForSection(section)) {
                letter.setVisibility(View.VISIBLE);
                letter.setText(model.getSortLetters());
            } else {
                letter.setVisibility(View.GONE);
            }
        }
    }
}
