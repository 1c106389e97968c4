/*
 * Lists the friend requests stored locally for the signed-in user and lets the user accept
 * incoming ones. initData reads the tb_frquest rows addressed to the user, newest first, and
 * builds the adapter, where each row's code decides between an accept button and a status label.
 * Accepting calls the server; on Ok or code 4044 the request is marked 4040 in memory and in
 * tb_frquest. getFriendInfo then fetches the new friend's profile, stores it in tb_firend and sets
 * hasNewFriend. After that, both the title bar back button and the back key report RESULT_OK to
 * the caller.
 */
package com.ralletix.qikuwatch.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.adapter.CommAdapter;
import com.ralletix.qikuwatch.adapter.CommViewHolder;
import com.ralletix.qikuwatch.base.BaseActivity;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.model.Chats;
import com.ralletix.qikuwatch.model.FirendModel;
import com.ralletix.qikuwatch.provider.Query;
import com.ralletix.qikuwatch.pub.ApiBuilder;
import com.ralletix.qikuwatch.pub.CommonTitleBar;
import com.ralletix.qikuwatch.pub.RequestWrapper;
import com.ralletix.qikuwatch.pub.ResponseResult;
import com.ralletix.qikuwatch.pub.ResponseResultCode;
import com.ralletix.qikuwatch.push.FriendRequestMessage;
import com.ralletix.qikuwatch.push.Utils;
import com.ralletix.qikuwatch.toolbox.AsyncQueryTask;
import com.ralletix.qikuwatch.toolbox.IntentUtils;
import com.ralletix.qikuwatch.toolbox.JsonUtil;
import com.ralletix.qikuwatch.toolbox.UniversalImageLoadTool;
import com.ralletix.qikuwatch.widget.XListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NewFirendActivity extends BaseActivity {
    @InjectView(R.id.xlist_common_list)
    XListView mListView;
    CommAdapter<FriendRequestMessage> adapter;
    /**
     * Set when getFriendInfo gets an Ok profile response; it decides whether leaving the screen
     * reports RESULT_OK.
     */
    private boolean hasNewFriend = false;

    @Override
    public void initView() {
        setContentView(R.layout.friend_newfirends);
        ButterKnife.inject(NewFirendActivity.this);
        CommonTitleBar.addLeftBackAndMidTitle(NewFirendActivity.this, 0, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Title bar back mirrors onKeyDown: the result is set first, then finish, so the
                // result is in place before the activity closes.
                if (hasNewFriend) {
                    NewFirendActivity.this.setResult(Activity.RESULT_OK);
                }
                NewFirendActivity.this.finish();
            }
        }, getString(R.string.friend_newfirends_title));
    }

    @Override
    public void initData() {

        // Opening the screen clears the new-friend flag kept through Utils before the list loads.
        Utils.setHasNewFriend(getApplicationContext(), false);
        new AsyncQueryTask<List<FriendRequestMessage>>() {

            @Override
            public List<FriendRequestMessage> onStartExecute() {
                // The query runs in onStartExecute and its list is handed to onCompleteExecute.
                // adapter stays null until then; acceptFriend reads it, but only from row buttons
                // that exist after it is set.
                Query dbProcesstor = new Query();
                return dbProcesstor.querylist(FriendRequestMessage.class, "tb_frquest", "toid = ?", new String[]{SmartWatchApplication.UserSession.Uid}, "sendtime desc");
            }

            @Override
            public void onCompleteExecute(List<FriendRequestMessage> result) {
                adapter = new CommAdapter<FriendRequestMessage>(NewFirendActivity.this, result, R.layout.firend_contacts_item) {
                    @Override
                    public void convert(final CommViewHolder helper, FriendRequestMessage item) {
                        // Rows reuse the contacts layout, so its letter view is hidden.
                        TextView letter = helper.getView(R.id.tv_content_item_letter);
                        letter.setVisibility(View.GONE);
                        ImageView img = helper.getView(R.id.iv_content_item_img);
                        UniversalImageLoadTool.displayImage(item.log, img, R.drawable.face_default_small);
                        helper.setText(R.id.tv_content_item_name, item.name);
                        // The from line puts the request's fromsource into a format string.
                        helper.setText(R.id.tv_content_item_from, getString(R.string.friend_newfirends_from, item.fromsource));
                        TextView addText = helper.getView(R.id.tv_content_item_add);
                        TextView statusText = helper.getView(R.id.tv_content_item_status);

                        // request codes: 4039 waiting for our acceptance, 4038 sent and pending, 4040/4041 already friends
                        if (item.code == 4039) {
                            // Only code 4039 shows the accept button; the other listed codes show
                            // the status label. A code outside the four listed leaves both views
                            // untouched by this method.
                            addText.setVisibility(View.VISIBLE);
                            statusText.setVisibility(View.GONE);
                            addText.setText(getString(R.string.friend_newfirends_accpet));
                            addText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    // The position comes from the holder at click time and selects
                                    // the adapter item to accept.
                                    acceptFriend(helper.getPosition());
                                }
                            });
                        } else if (item.code == 4038) {
                            addText.setVisibility(View.GONE);
                            statusText.setVisibility(View.VISIBLE);
                            statusText.setText(getString(R.string.friend_wating_accpet));
                        } else if (item.code == 4040 ||
                                item.code == 4041) {
                            addText.setVisibility(View.GONE);
                            statusText.setVisibility(View.VISIBLE);
                            statusText.setText(getString(R.string.friend_hasfriended));
                        }
                    }
                };
                mListView.setAdapter(adapter);
            }
        }.start();
    }

    @Override
    public void initEvent() {
        // Pull-to-refresh is turned off, so the list is filled only by initData.
        mListView.setPullRefreshEnable(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key sets RESULT_OK when a friend was added, then defers to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hasNewFriend) {
                NewFirendActivity.this.setResult(Activity.RESULT_OK);
            }
        }


        return super.onKeyDown(keyCode, event);
    }

    @Optional
    @OnClick({R.id.tv_newfirends_search})
    public void onSearchMobileFirend() {

    }

    @Optional
    @OnClick({R.id.tv_addfriend_fc})
    public void onAddFriendFC() {
        IntentUtils.startActivity(NewFirendActivity.this, AddFirendFCActivity.class);
    }

    @Optional
    @OnClick({R.id.tv_addfriend_fg})
    public void onAddFriendFG() {
        IntentUtils.startActivity(NewFirendActivity.this, AddFirendFGActivity.class);
    }


    private void acceptFriend(int position) {

        // Accepting sends the request sender's id, with handle set to 1, as a GET to
        // friend/handleRequest. A loading dialog shows until either listener hides it.
        showLoadingDialog(getString(R.string.friend_newfirends_accpeting));
        final FriendRequestMessage friendRequestMessage = adapter.getItem(position);
        Map<String, String> params = new HashMap<String, String>();
        params.put("requestUserId", friendRequestMessage.fromid);
        params.put("handle", "1");
        String request_url = ApiBuilder.buildParaMapToRequestURL("friend/handleRequest", params);
        RequestWrapper requestWrapper = new RequestWrapper(getApplicationContext());
        requestWrapper.doGet(request_url,
                new RequestWrapper.WrapperResponseListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject t) {
                        Debugger.d("ApiBuilder", "get response:" + t.toString());
                        // The dialog is hidden before the code is checked, so every response path
                        // closes it.
                        hideLoadingDialog();
                        ResponseResult response = ResponseResult.buildResponse(t);

                        // 4044 means the friendship already exists and is handled like success
                        if(response._code!=ResponseResultCode.Ok&&response._code!=4044){
                            showTipToast(getString(R.string.friend_addfirends_fauriled), Toast.LENGTH_SHORT);
                        }else{
                            // Code 4044 skips the success toast but still runs every local update
                            // below.
                            if(response._code==ResponseResultCode.Ok) {
                                showTipToast(getString(R.string.friend_addfirends_oked), Toast.LENGTH_SHORT);
                            }
                            // Setting code 4040 makes convert show the already-friends label for
                            // this row on the next redraw.
                            friendRequestMessage.code=4040;
                            adapter.notifyDataSetChanged();
                            Query dbProcesstor = new Query();
                            ContentValues cv = new ContentValues();
                            cv.put("code", friendRequestMessage.code);
                            // The stored request is matched by its fromid and toid pair, so the
                            // new code persists when the screen is reopened.
                            dbProcesstor.update("tb_frquest", cv, "fromid = ? and toid = ?", new String[]{friendRequestMessage.fromid, friendRequestMessage.toid});
                            // After the local update, the friend's profile is fetched, and
                            // Chats.AutoSendChat is called with both ids, the name and the avatar
                            // URL.
                            getFriendInfo(friendRequestMessage.fromid);
                            Chats.AutoSendChat(friendRequestMessage.fromid,friendRequestMessage.toid,friendRequestMessage.name,friendRequestMessage.log);
                        }
                    }
                },
                new RequestWrapper.WrapperErrorListener() {
                    @Override
                    public void onErrorResponse(String jsonError) {
                        hideLoadingDialog();
                        // Transport errors show the error text itself as the toast.
                        showTipToast(jsonError, Toast.LENGTH_SHORT);
                    }
                });
    }


    /**
     * Fetches a user's profile from user/get and saves it as a friend. A non-Ok code returns
     * without changes, and no error listener is passed.
     */
    void getFriendInfo(String friendid) {
        RequestWrapper requestWrapper = new RequestWrapper(SmartWatchApplication.getAppContext());
        Map<String, String> params = new HashMap<>();
        params.put("userid", friendid);
        String request_url = ApiBuilder.buildParaMapToRequestURL("user/get", params);
        requestWrapper.doGet(request_url,
                new RequestWrapper.WrapperResponseListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject t) {

                        ResponseResult response = ResponseResult.buildResponse(t);
                        if (response._code != ResponseResultCode.Ok) {
                            return;
                        } else {
                            // hasNewFriend is raised as soon as the code is Ok, before the profile
                            // is parsed or stored.
                            hasNewFriend = true;
                            JsonUtil userjson = new JsonUtil(t);
                            // The profile fields sit in the response's data object.
                            userjson = new JsonUtil(userjson.getJSONObject("data"));
                            FirendModel model = new FirendModel();
                            model.setName(userjson.getString("name"));
                            // The stored mobile gets a leading plus, so phone 123 becomes +123,
                            // and the numeric uid becomes the string id.
                            model.setMobile("+"+userjson.getString("phone"));
                            model.setId("" + userjson.getInt("uid"));
                            model.setImg(userjson.getString("headimg"));
                            model.setCompany(userjson.getString("remarkCompany"));
                            model.setEmail(userjson.getString("remarkEmail"));
                            model.setContactphone(userjson.getString("remarkPhone"));
                            model.setRemarkname(userjson.getString("remarkMarkName"));
                            model.setJob(userjson.getString("remarkPosition"));
                            model.setWechatid(userjson.getString("remarkWechat"));
                            Query dbProcesstor = new Query();
                            ContentValues cv = new ContentValues();
                            // An existing row gets only name and img refreshed; the remark fields
                            // and mobile are written only when a new row is inserted.
                            cv.put("name", model.getName());
                            cv.put("img", model.getImg());
                            // update the stored friend, insert when no row matched
                            boolean updated = dbProcesstor.update("tb_firend", cv, "id = ?", new String[]{model.getId()});
                            if (!updated) {
                                dbProcesstor.insert("tb_firend", model);
                            }
                        }
                    }
                },
                null);
    }

}
