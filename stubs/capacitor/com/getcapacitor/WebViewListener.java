// Stand-in for Capacitor's WebViewListener (com.getcapacitor), which Maven Central does not serve.
package com.getcapacitor;

import android.webkit.WebView;

public abstract class WebViewListener {
    public void onPageLoaded(WebView webView) {}
}
