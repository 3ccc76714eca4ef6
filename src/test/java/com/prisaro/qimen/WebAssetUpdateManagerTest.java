/*
 * Drives web-release updates end to end: each test publishes a manifest (version.json) and a zip
 * into a temporary folder served over HTTPS by UpdateServer, launches through Launch, waits on the
 * update executor, then inspects the pointers and release folders under web-releases. serve
 * derives the manifest's SHA-256 and size from the zip, zip builds archives, and snapshot records
 * the whole tree so refused updates can be shown to change nothing. An update found on one launch
 * is loaded on the next, and that release's own page load marks it healthy.
 */
package com.prisaro.qimen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import updateserver.UpdateServer;

/** Updates through MainActivity's launches, served by the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
public class WebAssetUpdateManagerTest {
    private Path served;
    private HttpsServer server;

    /** Started per test: the server must build its TLS context once Robolectric has set up Conscrypt. */
    @Before
    public void startServer() throws Exception {
        // A fresh folder per test has no version.json, so the server answers 404 until serve
        // writes one.
        served = Files.createTempDirectory("update-server");
        Files.createDirectories(served.resolve("releases"));
        server = UpdateServer.start(served, Path.of("target/update-server.p12"));
    }

    @After
    public void stopServer() {
        // UpdateServer binds a fixed port, so each server must stop before the next test starts
        // its own.
        server.stop(0);
    }

    @Test
    public void newerReleaseIsInstalledLoadedNextLaunchAndMarkedHealthyByItsOwnPage() throws Exception {
        serve("1.1.0", zip("1.1.0"));
        WebView webView = Launch.start();
        Launch.awaitBackgroundWork();
        JSONObject active = pointer("active.json");
        assertEquals("1.1.0", active.getString("version"));
        // Installed but unhealthy, since no page of 1.1.0 has loaded yet; previous.json is absent
        // because nothing was active before.
        assertFalse(active.getBoolean("healthy"));
        assertTrue(new File(Launch.releases(), "1.1.0/index.html").isFile());
        assertFalse(new File(Launch.releases(), "previous.json").exists());

        // This WebView still shows the bundled UI, so its page load must leave 1.1.0 unhealthy.
        Launch.pageLoaded(webView);
        Launch.awaitBackgroundWork();
        assertFalse(pointer("active.json").getBoolean("healthy"));
        webView = Launch.start();
        assertEquals(indexUrl("1.1.0"), shadowOf(webView).getLastLoadedUrl());
        Launch.pageLoaded(webView);
        Launch.awaitBackgroundWork();
        // A release started without its page loading is dropped on the next launch, as the next
        // test shows, so 1.1.0 loading again proves its page marked it.
        assertEquals(indexUrl("1.1.0"), shadowOf(Launch.start()).getLastLoadedUrl());
    }

    @Test
    public void secondReleaseKeepsFirstAsPreviousIsStartedOnceAndRollsBackWhenItNeverLoads() throws Exception {
        // An orphan folder that no pointer names; installing 1.2.0 must remove it.
        new File(Launch.releases(), "1.0.9").mkdirs();
        serve("1.1.0", zip("1.1.0"));
        Launch.start();
        Launch.awaitBackgroundWork();
        // The second launch shows 1.1.0 and its page load marks it healthy before 1.2.0 arrives.
        Launch.pageLoaded(Launch.start());
        Launch.awaitBackgroundWork();

        serve("1.2.0", zip("1.2.0"));
        Launch.start();
        Launch.awaitBackgroundWork();
        assertEquals("1.2.0", pointer("active.json").getString("version"));
        assertEquals("1.1.0", pointer("previous.json").getString("version"));
        assertTrue(new File(Launch.releases(), "1.1.0").isDirectory());
        assertFalse(new File(Launch.releases(), "1.0.9").exists());

        // With no manifest the server answers 404, so the launches below install nothing and only
        // rollback acts.
        Files.delete(served.resolve("version.json"));
        assertEquals(indexUrl("1.2.0"), shadowOf(Launch.start()).getLastLoadedUrl());
        // 1.2.0 was started once and never loaded its page, so this launch falls back to 1.1.0,
        // and the background work rewrites active.json to name it.
        assertEquals(indexUrl("1.1.0"), shadowOf(Launch.start()).getLastLoadedUrl());
        Launch.awaitBackgroundWork();
        assertEquals("1.1.0", pointer("active.json").getString("path"));
    }

    @Test
    public void refusedUpdatesLeaveReleasesAndPointersAsTheyWere() throws Exception {
        // The same version as the APK's own 1.0.48, which must not be installed.
        serve("1.0.48", zip("1.0.48"));
        Launch.start();
        Launch.awaitBackgroundWork();
        // Only the root entry "" remains: web-releases exists but holds nothing.
        assertEquals(Map.of("", ""), snapshot());

        serve("1.1.0", zip("1.1.0"));
        Launch.start();
        Launch.awaitBackgroundWork();
        Launch.start();
        Map<String, String> installed = snapshot();

        JSONObject badHash = serve("1.2.0", zip("1.2.0"));
        // Only the returned object changes; the loop writes it out later, claiming a hash that no
        // longer matches the zip stored under its real hash.
        badHash.getJSONObject("package").put("sha256", "0".repeat(64));
        JSONObject wrongSize = serve("1.2.0", zip("1.2.0"));
        wrongSize.getJSONObject("package").put("size", wrongSize.getJSONObject("package").getLong("size") - 1);
        // Refused in turn: a wrong hash, a size one byte short, a 1.2.0 manifest whose zip says
        // 1.3.0, an entry escaping the release folder, changed content under the installed 1.1.0,
        // and a manifest with no package.
        JSONObject[] refused = {
            badHash,
            wrongSize,
            serve("1.2.0", zip("1.3.0")),
            serve("1.2.0", zip("1.2.0", "../../escaped.html")),
            serve("1.1.0", zip("1.1.0", "changed.html")),
            new JSONObject().put("version", "1.2.0"),
        };
        for (JSONObject manifest : refused) {
            // Overwrites the version.json from the last serve call; every served zip stays in
            // releases/ for these manifests to name.
            Files.writeString(served.resolve("version.json"), manifest.toString());
            Launch.start();
            Launch.awaitBackgroundWork();
            assertEquals(manifest.toString(), installed, snapshot());
        }
    }

    /** A release zip holding index.html, version.json with the given version, and any extra entries. */
    private static byte[] zip(String version, String... extraEntries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            List<String> names = new ArrayList<>(List.of("index.html", "version.json"));
            names.addAll(List.of(extraEntries));
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                // Only version.json carries the version, so passing zip a different version than
                // serve builds a manifest-to-package mismatch.
                String content = name.equals("version.json") ? "{\"version\":\"" + version + "\"}" : "<html>" + version + "</html>";
                zip.write(content.getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /** Publishes the zip beside the manifest and the manifest as version.json; returns the manifest. */
    private JSONObject serve(String version, byte[] zip) throws Exception {
        StringBuilder hash = new StringBuilder();
        // %02x on a negative byte adds 256, so (byte) -1 gives "ff" and the digest always yields
        // 64 lowercase hex characters.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(zip)) hash.append(String.format("%02x", value));
        // Naming the zip by its hash keeps zips with different content from overwriting each
        // other.
        String name = "releases/" + hash + ".zip";
        Files.write(served.resolve(name), zip);
        JSONObject manifest = new JSONObject().put("version", version).put("package",
            new JSONObject().put("url", name).put("sha256", hash).put("size", zip.length));
        Files.writeString(served.resolve("version.json"), manifest.toString());
        return manifest;
    }

    private static JSONObject pointer(String name) throws Exception {
        return new JSONObject(Files.readString(new File(Launch.releases(), name).toPath()));
    }

    private static String indexUrl(String version) {
        return "file://" + new File(Launch.releases(), version + "/index.html").getAbsolutePath();
    }

    /** Every path under web-releases with its content, "" for a folder. */
    private static Map<String, String> snapshot() throws Exception {
        Path root = Launch.releases().toPath();
        // Sorted keys make a failed comparison print the paths in a stable order.
        Map<String, String> files = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(root)) {
            // Files.walk yields the root first; paths::iterator lets a for-each loop drain the
            // stream while try-with-resources closes it.
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The root relativizes to "", so an empty web-releases gives the single entry ""
                // to "", and a missing one makes Files.walk throw.
                files.put(root.relativize(path).toString(), Files.isDirectory(path) ? "" : Files.readString(path));
            }
        }
        return files;
    }
}
