/*
 * Shows the signed-in user's feedback history as a chat-style list and sends new feedback to the
 * server. initData builds a paged query over the local tb_feedback table, loads the first page and
 * hands it to a CommAdapter. Pull-to-refresh prepends earlier rows through the same queryWithPage,
 * whose isFirstQuery and _firstid fields carry the paging state between calls. Only an Ok server
 * response to feedback reaches addFeedback, which appends the entry to the list and stores it
 * locally.
 */
package com.ralletix.qikuwatch.ui;

import android.os.Handler;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.adapter.CommAdapter;
import com.ralletix.qikuwatch.adapter.CommViewHolder;
import com.ralletix.qikuwatch.base.BaseActivity;
import com.ralletix.qikuwatch.model.FeedbackModel;
import com.ralletix.qikuwatch.provider.Query;
import com.ralletix.qikuwatch.provider.SQLitePageQuery;
import com.ralletix.qikuwatch.pub.ApiBuilder;
import com.ralletix.qikuwatch.pub.CommonTitleBar;
import com.ralletix.qikuwatch.pub.RequestWrapper;
import com.ralletix.qikuwatch.pub.ResponseResult;
import com.ralletix.qikuwatch.pub.ResponseResultCode;
import com.ralletix.qikuwatch.toolbox.TimeTool;
import com.ralletix.qikuwatch.toolbox.UniversalImageLoadTool;
import com.ralletix.qikuwatch.widget.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyFeedbackActivity extends BaseActivity
        implements XListView.IXListViewListener {
    @InjectView(R.id.edit_chat_edittext)
    EditText mContentEditText;
    @InjectView(R.id.xlist_chat_listview)
    XListView mListView;
    CommAdapter<FeedbackModel> adapter;
    String userid, photoUrl;
    Query dbProcesstor;
    SQLitePageQuery mPageQuery;
    RequestWrapper requestWrapper = null;

    @Override
    public void initView() {
        setContentView(R.layout.letter_chat);
        ButterKnife.inject(this);
        CommonTitleBar.addLeftBackAndMidTitle(MyFeedbackActivity.this, getString(R.string.my_feedback_title));
    }

    @Override
    public void initData() {
        userid = SmartWatchApplication.UserSession.Uid;
        photoUrl= SmartWatchApplication.getLoginInfo().getPhotoUrl();

        dbProcesstor = new Query();
        mPageQuery = new SQLitePageQuery(dbProcesstor, FeedbackModel.class, "tb_feedback", 10, 0);

        // A null first page becomes an empty list, so the adapter and the later adds in
        // addFeedback and onRefresh always have a list to work on.
        List<FeedbackModel> result=queryWithPage();
        if(result==null){
            result=new ArrayList<>();
        }
        setAdapter(result);
    }

    @Override
    public void initEvent() {
        mListView.setXListViewListener(this);
        mContentEditText.requestFocus();
    }

    @Optional
    @OnClick(R.id.btn_chat_sendmsg)
    public void onSendFeedback() {
        String content = mContentEditText.getText().toString();
        if(content.length()>0){
            feedback(content);
        }
    }

    /**
     * Paging state shared by queryWithPage calls. isFirstQuery picks the first-page branch once,
     * and _firstid holds the id of that page's first row, or -1 when the page was null, which
     * stops all later queries.
     */
    boolean isFirstQuery=true;
    int _firstid=0;
    private List<FeedbackModel> queryWithPage(){
        List<FeedbackModel> result=null;
        if(isFirstQuery){
            result=mPageQuery.queryWithPage("userid = ?",new String[]{ userid},"time asc");
            if(result==null){
                _firstid=-1;
            }else{
                _firstid= result.get(0).id;
            }
            // After the first page the query object is cleared and the flag dropped, so every
            // later call takes the else branch. _firstid is assigned only here, so those later
            // calls all use the same id bound.
            mPageQuery.clear();
            isFirstQuery=false;
        }else{
            if(_firstid!=-1) {
                // Later pages fetch the same user's rows with an id below the first loaded row;
                // with _firstid 25, for example, only ids under 25 qualify. The id is passed as a
                // string argument.
                result = mPageQuery.queryWithPage(" userid = ? and id < ?", new String[]{userid,""+_firstid}, "time asc");
            }
        }
        return result;
    }


    private void setAdapter(List<FeedbackModel> result){
        // Every row uses the my_feedback_item_left layout and the current user's photo, and shows
        // the entry's millisecond timestamp formatted as a date along with its text.
        adapter = new CommAdapter<FeedbackModel>(MyFeedbackActivity.this, result, R.layout.my_feedback_item_left) {
            @Override
            public void convert(CommViewHolder helper, FeedbackModel item) {

                helper.setText(R.id.txt_chatactivity_item_msg_text_sendtime,TimeTool.getMillesDateStringWithMilles(item.time));
                helper.setText(R.id.txt_chatactivity_item_msg_text_chatcontent,item.content);

                ImageView userhead=(ImageView) helper.getView(R.id.iv_chatactivity_item_msg_text_userhead);

                UniversalImageLoadTool.displayImage(photoUrl, userhead, R.drawable.face_default_small);
            }
        };
        mListView.setAdapter(adapter);
    }


    private void addFeedback(String content){
        FeedbackModel model=new FeedbackModel();
        model.content=content;
        model.time= System.currentTimeMillis();
        model.status=1;
        model.userid=userid;
        // The new entry goes to the end of the shown list, matching the time-ascending order of
        // queried pages, and is then written to tb_feedback.
        adapter.getData().add(model);
        adapter.notifyDataSetChanged();
        dbProcesstor.insert("tb_feedback",model,new String[]{"id"});
    }


    private void feedback(final String content) {

        // One RequestWrapper is created lazily and reused for every send from this screen.
        if (requestWrapper == null) {
            requestWrapper = new RequestWrapper(getApplicationContext());
        }
        String nick = SmartWatchApplication.getLoginInfo().getNick();

        Map<String, String> inputParams = new HashMap<>();
        inputParams.put("nickName", nick);
        inputParams.put("content", content);
        String request_url = ApiBuilder.buildParaMapToRequestURL("setting/addFeedBack", inputParams);

        requestWrapper.doGet(
                request_url,
                new RequestWrapper.WrapperResponseListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject t) {
                        ResponseResult response = ResponseResult.buildResponse(t);
                        // Only an Ok code adds the entry and clears the input. Any other code, or
                        // an error, leaves the text in place, and both paths hide the loading
                        // dialog.
                        if (response._code == ResponseResultCode.Ok) {
                            addFeedback(content);
                            mContentEditText.setText("");
                        }
                        hideLoadingDialog();
                    }
                },
                new RequestWrapper.WrapperErrorListener() {
                    @Override
                    public void onErrorResponse(String jsonError) {
                        hideLoadingDialog();
                    }
                });
        showLoadingDialog(getString(R.string.my_feedback_sending));
    }

    @Override
    public void onRefresh() {
        // Refresh work is posted 500 ms later on a new Handler. A null page, which is always the
        // result once _firstid is -1, only ends the refresh animation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                List<FeedbackModel> result=queryWithPage();
                if(result==null){
                    mListView.stopRefresh();
                }else {
                    // Earlier rows are inserted at index 0, so the list stays in time order above
                    // what is already shown.
                    adapter.getData().addAll(0,result);
                    adapter.notifyDataSetChanged();
                    mListView.stopRefresh();
                }
            }
        }, 500);
    }

    @Override
    public void onLoadMore() {
    }
}
