/*
 * Shows bundled HTML help pages from the app's assets in a WebView, starting at a page path passed
 * to start or at the default index page. Back presses step through the WebView's history before
 * leaving the activity, and links containing a marker string are handed to an outside app.
 */
package com.evdelin.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evdelin.app.radio.R;

public class HelpActivity extends ThemedActivity {
    private WebView webView;

    public static void start(Context context, String path) {
        Intent intent = new Intent(context, HelpActivity.class);
        intent.putExtra("key_path", path);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_help);
        Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle( R.string.zmp_help);
        }

        String path = getIntent().getStringExtra("key_path");
        if (path == null || path.isEmpty()) {
            path = "help/index.html";
        }

        webView = (WebView) findViewById( R.id.help_webview);
        webView.setWebViewClient(new HelpWebViewClient());
        webView.loadUrl("file:///android_asset/" + path);
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy; onBackPressed checks for null before using it.
        this.webView = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            android.support.v4.app.ActivityCompat.finishAfterTransition(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Navigates back within the help pages first; the activity closes only when the WebView
        // has no earlier page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private class HelpWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the URL itself; every other link
            // returns false and opens inside the help viewer.
            boolean loaded = false;
            // Forum links are opened outside the help viewer
            if (url.contains("hi-cast-help-forum")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                loaded = true;
            }
            return loaded;
        }
    }
}
