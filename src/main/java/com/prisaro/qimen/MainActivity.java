/*
 * Starts the web app from the release directory chosen by WebAssetUpdateManager, flags that
 * release healthy once a page loads, and then exposes the native version name and code to page
 * scripts.
 */
package com.prisaro.qimen;

import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.ServerPath;
import com.getcapacitor.WebViewListener;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    @Override
    protected void load() {
        String startupPath = WebAssetUpdateManager.getStartupPath(this);
        // A null path keeps the builder's default server path; otherwise the web view serves files
        // from the returned release directory.
        if (startupPath != null) {
            bridgeBuilder.setServerPath(new ServerPath(ServerPath.PathType.BASE_PATH, startupPath));
        }
        bridgeBuilder.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) {
                WebAssetUpdateManager.markStartupHealthyAsync(MainActivity.this, startupPath);
                publishNativeVersion(view);
            }
        });
        super.load();
        // Queued after load on the same single-thread executor as the health mark, so the two
        // never run at the same time.
        WebAssetUpdateManager.checkForUpdateAsync(this);
    }

    private void publishNativeVersion(WebView view) {
        // The quoted version string and the numeric code are set as globals before the event
        // fires, so listeners can read either the globals or the event detail.
        view.evaluateJavascript(
            "window.__QIMEN_APK_VERSION__=" + JSONObject.quote(BuildConfig.VERSION_NAME) + ";"
                + "window.__QIMEN_APK_VERSION_CODE__=" + BuildConfig.VERSION_CODE + ";"
                + "window.dispatchEvent(new CustomEvent('qimen-native-version',{detail:{version:window.__QIMEN_APK_VERSION__,code:window.__QIMEN_APK_VERSION_CODE__}}));",
            null
        );
    }
}
