package com.prisaro.qimen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric hosts the app and this class does the device's part. Run it with
 * mvn -q test -Dtest=Launch (README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launchTwice() throws Exception {
        for (int launch = 1; launch <= 2; launch++) {
            WebView webView = start();
            System.out.println("Launch " + launch + " loaded " + shadowOf(webView).getLastLoadedUrl());
            pageLoaded(webView);
            System.out.println("Page evaluated " + shadowOf(webView).getLastEvaluatedJavascript());
            awaitBackgroundWork();
            for (String pointer : new String[] {"active.json", "previous.json"}) {
                File file = new File(releases(), pointer);
                System.out.println(pointer + ": " + (file.isFile() ? Files.readString(file.toPath()) : "none"));
            }
        }
    }

    /** Launches the activity that the manifest names as the launcher and returns its WebView. */
    static WebView start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Does what the WebView does once the page has loaded. */
    static void pageLoaded(WebView webView) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
    }

    /** Waits until the update check and health marking queued so far have run. */
    static void awaitBackgroundWork() throws Exception {
        Field executor = WebAssetUpdateManager.class.getDeclaredField("EXECUTOR");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(null)).submit(() -> {}).get(60, TimeUnit.SECONDS);
    }

    static File releases() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "web-releases");
    }
}
