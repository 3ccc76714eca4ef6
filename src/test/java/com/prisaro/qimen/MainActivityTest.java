/*
 * Checks which page the launcher activity loads from the pointer web-releases/active.json, with no
 * update server started in this class. Each test writes release folders and the pointer before
 * Launch.start, then reads the loaded URL from the WebView's shadow.
 */
package com.prisaro.qimen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String BUNDLED = "file:///android_asset/public/index.html";

    @Test
    public void launchWithoutReleaseLoadsBundledUiAndPublishesNativeVersion() throws Exception {
        WebView webView = Launch.start();
        assertEquals(BUNDLED, shadowOf(webView).getLastLoadedUrl());
        // Opening the asset throws if public/index.html is not packaged, so this proves the
        // bundled URL names a real file.
        RuntimeEnvironment.getApplication().getAssets().open("public/index.html").close();
        // Nothing runs before the page finishes, so the version globals are set only through the
        // page-loaded callback.
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        Launch.pageLoaded(webView);
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("window.__QIMEN_APK_VERSION__=\"1.0.48\";"));
        assertTrue(script, script.contains("window.__QIMEN_APK_VERSION_CODE__=48;"));
        assertTrue(script, script.contains("window.dispatchEvent(new CustomEvent('qimen-native-version'"));
    }

    @Test
    public void activeReleaseWithoutHealthyFlagLoadsItsFolder() throws Exception {
        File index = release("1.1.0");
        pointer("{\"version\":\"1.1.0\",\"path\":\"1.1.0\"}");
        assertEquals("file://" + index.getAbsolutePath(), shadowOf(Launch.start()).getLastLoadedUrl());
    }

    @Test
    public void unusableActiveReleaseWithoutPreviousLoadsBundledUi() throws Exception {
        release("1.1.0");
        // An empty 1.2.0 folder, so its pointer names a release with no index.html.
        new File(Launch.releases(), "1.2.0").mkdirs();
        // The third pointer resolves back to web-releases/1.1.0, which has an index, yet still
        // falls back: a path holding ".." is refused even when it stays inside.
        String[] pointers = {
            "{\"version\":\"1.1.0\",\"path\":\"1.1.0\",\"healthy\":false,\"started\":true}",
            "{\"version\":\"1.2.0\",\"path\":\"1.2.0\"}",
            "{\"version\":\"1.1.0\",\"path\":\"../web-releases/1.1.0\"}",
        };
        // No previous.json exists here, so each refused pointer ends on the bundled UI; each one
        // overwrites active.json.
        for (String pointer : pointers) {
            pointer(pointer);
            assertEquals(pointer, BUNDLED, shadowOf(Launch.start()).getLastLoadedUrl());
        }
    }

    private static File release(String version) throws Exception {
        File index = new File(Launch.releases(), version + "/index.html");
        index.getParentFile().mkdirs();
        Files.writeString(index.toPath(), "<html>" + version + "</html>");
        return index;
    }

    private static void pointer(String json) throws Exception {
        Files.writeString(new File(Launch.releases(), "active.json").toPath(), json);
    }
}
