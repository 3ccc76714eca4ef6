// Stand-in for Capacitor's Bridge (com.getcapacitor), which Maven Central does not serve: a WebView
// with JavaScript on as the content view, loading the server path's index.html or the bundled
// public/index.html, and telling every listener when a page has loaded.
package com.getcapacitor;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Bridge {
    private Bridge(Activity activity, ServerPath serverPath, List<WebViewListener> listeners) {
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                for (WebViewListener listener : listeners) listener.onPageLoaded(view);
            }
        });
        activity.setContentView(webView);
        webView.loadUrl(serverPath == null
            ? "file:///android_asset/public/index.html"
            : Uri.fromFile(new File(serverPath.getPath(), "index.html")).toString());
    }

    public static class Builder {
        private final Activity activity;
        private final List<WebViewListener> listeners = new ArrayList<>();
        private ServerPath serverPath;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setServerPath(ServerPath serverPath) {
            this.serverPath = serverPath;
            return this;
        }

        public Builder addWebViewListener(WebViewListener listener) {
            listeners.add(listener);
            return this;
        }

        public Bridge create() {
            return new Bridge(activity, serverPath, listeners);
        }
    }
}
