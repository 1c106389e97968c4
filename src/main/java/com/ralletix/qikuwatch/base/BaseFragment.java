/*
 * Base for the app's fragments: onCreateView builds the layout through the subclass's initView and
 * injects views with ButterKnife, and once the host activity is created startInit runs initData
 * and then initEvent. The keyboard and toast helpers delegate to the host, which must be a
 * BaseActivity. The fragment keeps its own loading dialog, which is dismissed in onDestroy.
 */
package com.ralletix.qikuwatch.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.widget.dialog.DialogFactory;
import com.ralletix.qikuwatch.widget.dialog.LoadingAnimationDialog;

public abstract class BaseFragment extends Fragment {

    /**
     * Page size for subclasses that load lists page by page.
     */
    protected static final int PAGE_SIZE = 6;

    /**
     * Static and not final, so this one switch controls print for every fragment.
     */
    public static boolean LOG_TOGGLE = false;

    protected View view;

    /**
     * Paging state for subclasses starts at page 1, with no refresh running and more pages
     * assumed.
     */
    protected int mPageIndex = 1;
    protected boolean mRefreshing = false;
    protected boolean mhasMore = true;

    private LoadingAnimationDialog mLoadingAnimationDialog;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        view = initView(inflater, container, savedInstanceState);
        // Injection runs on the view initView returned, so the bound fields are ready before
        // initData and initEvent.
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so views are bound and the host activity exists.
        startInit();
    }

    protected void closeSoftKeyBoard(EditText et) {
        // The cast throws ClassCastException if the host is not a BaseActivity.
        BaseActivity a = (BaseActivity)getActivity();
        a.closeSoftKeyBoard(et);
    }

    protected void closeSoftKeyBoard() {
        BaseActivity a = (BaseActivity)getActivity();
        a.closeSoftKeyBoard();
    }

    protected boolean isSoftkeyBoardOpen() {
        BaseActivity a = (BaseActivity)getActivity();
        return a.isSoftkeyBoardOpen();
    }

    public void showToast(String text, final int duration) {
        BaseActivity activity = (BaseActivity)getActivity();
        // Unlike the keyboard helpers, this checks for a detached fragment and then shows nothing.
        if (activity != null) {
            activity.showTipToast(text, duration);
        }
    }

    public void showLoadingDialog(String text) {
        if (mLoadingAnimationDialog == null) {
            mLoadingAnimationDialog = DialogFactory.createLoadingDialog(getActivity());
        }
        mLoadingAnimationDialog.setTitle(text == null ? "" : text);
        mLoadingAnimationDialog.show();
    }

    public void hideLoadingDialog() {
        if (mLoadingAnimationDialog != null && mLoadingAnimationDialog.isShowing()) {
            mLoadingAnimationDialog.hide();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissed so the hidden dialog's window does not outlive the host activity.
        if (mLoadingAnimationDialog != null) {
            mLoadingAnimationDialog.dismiss();
            mLoadingAnimationDialog = null;
        }
    }

    protected void print(String tag, String msg) {
        if (LOG_TOGGLE) {
            Debugger.d(tag, msg);
        }
    }

    private void startInit() {
        initData();
        initEvent();
    }

    /**
     * 初始化View
     */
    public abstract View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * 初始化数据
     */
    public abstract void initData();

    /**
     * 初始化事件
     */
    public abstract void initEvent();
}
