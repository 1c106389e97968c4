/*
 * Shows a bundled asset file in a WebView. The intent's title extra becomes the title bar text,
 * and its name extra is turned into a loadable URL by AssetUtil.getAssetPath.
 */
package com.ralletix.qikuwatch.ui;

import android.webkit.WebView;

import butterknife.ButterKnife;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.base.BaseActivity;
import com.ralletix.qikuwatch.pub.CommonTitleBar;
import com.ralletix.qikuwatch.toolbox.AssetUtil;

public class MyWebViewActivity extends BaseActivity {

    @Override
    public void initView() {
        setContentView(R.layout.my_webview);
        ButterKnife.inject(this);
        String title = getIntent().getStringExtra("title");
        String fileName = getIntent().getStringExtra("name");
        CommonTitleBar.addLeftBackAndMidTitle(MyWebViewActivity.this, title);
        String url = AssetUtil.getAssetPath(getApplicationContext(), fileName);
        WebView webview = (WebView) this.findViewById(R.id.web_webview);
        webview.loadUrl(url);
    }

    /**
     * Nothing to load or wire here, because initView already fetched the page.
     */
    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {

    }
}
