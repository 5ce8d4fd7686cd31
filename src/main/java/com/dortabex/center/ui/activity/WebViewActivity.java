package com.dortabex.center.ui.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dortabex.center.R;
import com.dortabex.center.ui.fragment.base.BaseFragmentActivity;

/**
 * Shows a web page. Extras: "url" and "barTitle" (a CharSequence).
 */
public class WebViewActivity extends BaseFragmentActivity {

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_webview;
    }

    @Override
    protected void bindViews() {
        findViewAttachOnclick(R.id.ivBack);
        TextView titleText = findView(R.id.tvTitle);
        titleText.setText(getIntent().getCharSequenceExtra("barTitle"));
        WebView webView = findView(R.id.webview);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
