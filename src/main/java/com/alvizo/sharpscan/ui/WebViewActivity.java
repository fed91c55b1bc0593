/*
 * Shows the URI from the intent's data in a WebView with JavaScript and DOM storage on, and keeps
 * that URI in saved state under "DATA" so it reloads after recreation. Back steps through the web
 * history before closing the screen.
 */
package com.alvizo.sharpscan.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvizo.sharpscan.app.pro.R;

public class WebViewActivity extends BaseActivity {

    private WebView webView;
    private Uri pageUri;

    @Override
    protected ActivityConfig createConfig() {
        ActivityConfig config = new ActivityConfig();
        config.layoutRes = R.layout.activity_web_view;
        return config;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = findViewById(R.id.app_web_view);
        // Without the view or its settings there is nothing to show, so the activity closes after
        // logging.
        if (webView == null) {
            Log.e("SharpScan", "WebView control not found");
            finish();
            return;
        }

        final WebSettings webSettings = webView.getSettings();
        if (webSettings == null) {
            Log.e("SharpScan", "WebView control hasn't settings");
            finish();
            return;
        }

        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(webClient);
        // A restored URI takes precedence over the intent data.
        if (hasSavedState) {
            // Restore page URL
            pageUri = savedInstanceState.getParcelable("DATA");
        } else {
            final Intent intent = getIntent();
            pageUri = intent.getData();
        }

        webView.loadUrl(pageUri.toString());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("DATA", pageUri);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the WebView's history first, and leaves the screen only when there is
        // no earlier page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private final WebViewClient webClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView aView, String url) {
            // Returning false lets the WebView load every link itself rather than passing it to
            // another app.
            return false;
        }
    };
}
