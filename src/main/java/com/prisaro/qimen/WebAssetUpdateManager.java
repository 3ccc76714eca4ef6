/*
 * Keeps downloaded web releases under the app's files directory and chooses which one the web view
 * starts from. Two JSON pointer files, active and previous, each name a release subdirectory by a
 * version-shaped path. getStartupPath reads them at launch, markStartupHealthy flags the active
 * release after a page loads, and checkForUpdate installs a newer release and moves the old active
 * pointer to previous. A new release starts unhealthy and gets one start; if no page load marks
 * it, the next launch falls back to previous or the default path.
 */
package com.prisaro.qimen;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebAssetUpdateManager {
    private static final String TAG = "QimenWebUpdate";
    private static final String VERSION_URL = "https://webapp-updates.example/version.json";
    private static final String RELEASES_DIR = "web-releases";
    private static final String ACTIVE_FILE = "active.json";
    private static final String PREVIOUS_FILE = "previous.json";
    private static final String STAGING_SUFFIX = ".staging";
    /**
     * Caps the downloaded archive at 50 MiB; the manifest's declared size must also fall within
     * this cap.
     */
    private static final long MAX_PACKAGE_BYTES = 50L * 1024L * 1024L;
    /**
     * Caps the sum of extracted file bytes at 100 MiB, counted across every entry together.
     */
    private static final long MAX_EXTRACTED_BYTES = 100L * 1024L * 1024L;
    /**
     * One worker thread serves every async task here, so health marks and update checks run one
     * after another in submission order.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private WebAssetUpdateManager() {}

    /**
     * Returns the release directory to serve, or null to keep the default path. It prefers a
     * healthy active release, then an unhealthy active release that has never been started,
     * recording that start, and then the previous release, which is restored as the active
     * pointer.
     */
    public static String getStartupPath(Context context) {
        File releasesDir = getReleasesDirectory(context);
        JSONObject active = readJson(new File(releasesDir, ACTIVE_FILE));
        File activeDir = resolveReleaseDirectory(releasesDir, active);
        // A missing "healthy" flag counts as healthy. Only a release installed by checkForUpdate
        // starts out as false; it is started once, and "started" marks that this try was made.
        if (activeDir != null && isUsableRelease(activeDir) && active.optBoolean("healthy", true)) {
            return activeDir.getAbsolutePath();
        }
        if (activeDir != null && isUsableRelease(activeDir) && !active.optBoolean("started", false)) {
            try {
                writePointer(releasesDir, ACTIVE_FILE, active.put("started", true));
                return activeDir.getAbsolutePath();
            } catch (JSONException | IOException e) {
                Log.w(TAG, "Unable to record the first start of web release", e);
            }
        }

        JSONObject previous = readJson(new File(releasesDir, PREVIOUS_FILE));
        File previousDir = resolveReleaseDirectory(releasesDir, previous);
        if (previousDir != null && isUsableRelease(previousDir)) {
            try {
                // Copies the previous pointer, including its own healthy flag, into active;
                // previous.json stays in place, and the path is returned even if this write fails.
                writePointer(releasesDir, ACTIVE_FILE, previous);
            } catch (IOException e) {
                Log.w(TAG, "Unable to restore previous web release", e);
            }
            return previousDir.getAbsolutePath();
        }
        return null;
    }

    /**
     * Only the application context is captured by the queued task, so the activity is not held
     * while the task waits.
     */
    public static void markStartupHealthyAsync(Context context, String startupPath) {
        Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> markStartupHealthy(appContext, startupPath));
    }

    /**
     * A null startupPath, meaning the default path was served, never equals a directory path, so
     * nothing is marked.
     */
    private static void markStartupHealthy(Context context, String startupPath) {
        File releasesDir = getReleasesDirectory(context);
        JSONObject active = readJson(new File(releasesDir, ACTIVE_FILE));
        File activeDir = resolveReleaseDirectory(releasesDir, active);
        // This rewrites the pointer only when the flag is explicitly false and the active release
        // is the one that this launch started. With no pointer, or a release installed after the
        // start, there is nothing to mark.
        if (activeDir == null || !activeDir.getAbsolutePath().equals(startupPath) || active.optBoolean("healthy", true)) {
            return;
        }
        try {
            active.put("healthy", true);
            writePointer(releasesDir, ACTIVE_FILE, active);
        } catch (JSONException | IOException e) {
            Log.w(TAG, "Unable to mark web release healthy", e);
        }
    }

    /**
     * Every exception from the check is caught and logged here, so a failed update never reaches
     * the caller.
     */
    public static void checkForUpdateAsync(Context context) {
        Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            try {
                checkForUpdate(appContext);
            } catch (Exception e) {
                Log.i(TAG, "Web asset update skipped", e);
            }
        });
    }

    /**
     * Fetches the manifest and, only when its version is newer than the active or bundled one,
     * downloads, verifies and unpacks the package in a staging directory before switching the
     * active pointer to it.
     */
    private static void checkForUpdate(Context context) throws Exception {
        JSONObject remote = getJson(new URL(VERSION_URL));
        String remoteVersion = remote.optString("version", "").trim();
        if (!isSafeVersion(remoteVersion)) {
            throw new IOException("Remote manifest has an invalid version");
        }

        File releasesDir = getReleasesDirectory(context);
        JSONObject active = readJson(new File(releasesDir, ACTIVE_FILE));
        // With no active pointer, the comparison uses the version shipped in the app's assets.
        String activeVersion = active == null ? readBundledVersion(context) : active.optString("version", "0.0.0");
        // Example: remote 1.0.10 against active 1.0.9 compares 10 with 9 and proceeds; 1.0 against
        // 1.0.0 is equal and returns.
        if (compareVersions(remoteVersion, activeVersion) <= 0) {
            return;
        }

        JSONObject packageInfo = remote.optJSONObject("package");
        if (packageInfo == null) {
            Log.i(TAG, "Remote version has no web package; leaving bundled release in place");
            return;
        }
        String packageUrl = resolveUrl(VERSION_URL, packageInfo.optString("url", ""));
        String expectedHash = packageInfo.optString("sha256", "").trim().toLowerCase(Locale.US);
        if (packageUrl == null || !isSha256(expectedHash)) {
            throw new IOException("Remote package metadata is incomplete");
        }
        // A missing size reads as -1 and fails, so the size is required and bounded by
        // MAX_PACKAGE_BYTES.
        long expectedSize = packageInfo.optLong("size", -1L);
        if (expectedSize <= 0 || expectedSize > MAX_PACKAGE_BYTES) {
            throw new IOException("Remote package size is invalid");
        }

        // The .staging suffix fails isSafeVersion, so pointers and pruning never treat this
        // directory as a release; a leftover from an earlier try is cleared first.
        File staging = new File(releasesDir, remoteVersion + STAGING_SUFFIX);
        deleteRecursively(staging);
        if (!staging.mkdirs() && !staging.isDirectory()) {
            throw new IOException("Unable to create staging directory");
        }
        File zip = new File(staging, "release.zip");
        try {
            download(new URL(packageUrl), zip, expectedSize);
            // The hash covers the whole downloaded file and must equal the lowercased manifest
            // value exactly.
            String actualHash = sha256(zip);
            if (!expectedHash.equals(actualHash)) {
                throw new IOException("Web package SHA-256 mismatch");
            }

            File extracted = new File(staging, "content");
            if (!extracted.mkdirs()) throw new IOException("Unable to create extraction directory");
            unzipSafely(zip, extracted);
            if (!isUsableRelease(extracted)) {
                throw new IOException("Web package does not contain a usable index.html");
            }
            // The package must carry its own version.json matching the manifest, so an archive
            // built for another version is refused even when its hash was listed.
            JSONObject packaged = readJson(new File(extracted, "version.json"));
            if (packaged == null || !remoteVersion.equals(packaged.optString("version", ""))) {
                throw new IOException("Web package version does not match the remote manifest");
            }

            File finalDir = new File(releasesDir, remoteVersion);
            // A rename cannot replace a non-empty directory, so an existing directory of the same
            // version is removed before the move.
            deleteRecursively(finalDir);
            moveAtomically(extracted, finalDir);

            // healthy set to false gives this release the single trial start in getStartupPath.
            JSONObject nextActive = new JSONObject()
                .put("version", remoteVersion)
                .put("path", finalDir.getName())
                .put("healthy", false)
                .put("activatedAt", System.currentTimeMillis());
            // The old active pointer becomes previous only if it names a resolvable directory;
            // otherwise previous.json keeps whatever it held.
            JSONObject previous = active == null ? null : resolveReleaseDirectory(releasesDir, active) == null ? null : active;
            if (previous != null) writePointer(releasesDir, PREVIOUS_FILE, previous);
            // Previous is written before active, so a stop between the two writes still leaves the
            // old release as the active pointer.
            writePointer(releasesDir, ACTIVE_FILE, nextActive);
            pruneReleases(releasesDir, remoteVersion);
            Log.i(TAG, "Installed web release " + remoteVersion);
        } finally {
            // Runs on success and failure alike; after a successful install the content has
            // already moved out, leaving only the zip to delete.
            deleteRecursively(staging);
        }
    }

    private static File getReleasesDirectory(Context context) {
        File directory = new File(context.getFilesDir(), RELEASES_DIR);
        if (!directory.exists()) directory.mkdirs();
        return directory;
    }

    /**
     * Reads at most 512 KiB of manifest with 8 s connect and 15 s read timeouts. The protocol
     * check uses connection.getURL() after the response, so it sees the URL of any redirect that
     * was followed.
     */
    private static JSONObject getJson(URL url) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(15_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            if (!"https".equalsIgnoreCase(connection.getURL().getProtocol())) {
                throw new IOException("Refusing a non-HTTPS manifest response");
            }
            try (InputStream input = connection.getInputStream()) {
                return new JSONObject(new String(readAll(input, 512 * 1024), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Streams the package to target and checks size three ways. A declared Content-Length must
     * equal expectedSize. Reading fails once the count passes expectedSize or the cap. A stream
     * that ends short fails after the loop. Example: with expectedSize 1000 and 1200 bytes sent,
     * the read that passes 1000 throws.
     */
    private static void download(URL url, File target, long expectedSize) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/zip, application/octet-stream");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            if (!"https".equalsIgnoreCase(connection.getURL().getProtocol())) {
                throw new IOException("Refusing a non-HTTPS package response");
            }
            long contentLength = connection.getContentLengthLong();
            if (expectedSize > 0 && contentLength > 0 && expectedSize != contentLength) {
                throw new IOException("Web package size mismatch");
            }
            long total = 0;
            try (
                InputStream input = new BufferedInputStream(connection.getInputStream());
                OutputStream output = new BufferedOutputStream(new FileOutputStream(target))
            ) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    if (total > MAX_PACKAGE_BYTES || (expectedSize > 0 && total > expectedSize)) {
                        throw new IOException("Web package is too large");
                    }
                    output.write(buffer, 0, read);
                }
            }
            if (expectedSize > 0 && total != expectedSize) {
                throw new IOException("Web package was truncated");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Each entry's canonical path must start with the output path plus a separator. That refuses
     * names like ../x, including ../content2/x, whose path only shares the prefix, before anything
     * is written. The byte limit applies to the running total over all entries.
     */
    private static void unzipSafely(File zipFile, File outputDir) throws IOException {
        String canonicalOutput = outputDir.getCanonicalPath() + File.separator;
        long totalWritten = 0;
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zip.getNextEntry()) != null) {
                File output = new File(outputDir, entry.getName());
                String canonicalEntry = output.getCanonicalPath();
                if (!canonicalEntry.startsWith(canonicalOutput)) {
                    throw new IOException("ZIP entry escapes extraction directory");
                }
                if (entry.isDirectory()) {
                    if (!output.mkdirs() && !output.isDirectory()) {
                        throw new IOException("Unable to create ZIP directory");
                    }
                } else {
                    File parent = output.getParentFile();
                    // Parents are created here too, because an archive can list a file before its
                    // directory entry, or without one.
                    if (parent != null && !parent.mkdirs() && !parent.isDirectory()) {
                        throw new IOException("Unable to create ZIP parent directory");
                    }
                    try (OutputStream fileOutput = new BufferedOutputStream(new FileOutputStream(output))) {
                        int read;
                        while ((read = zip.read(buffer)) != -1) {
                            totalWritten += read;
                            if (totalWritten > MAX_EXTRACTED_BYTES) {
                                throw new IOException("Web package expands beyond the extraction limit");
                            }
                            fileOutput.write(buffer, 0, read);
                        }
                    }
                }
            }
        }
    }

    /**
     * A directory counts as a usable release when it holds an index.html file; nothing else is
     * checked.
     */
    private static boolean isUsableRelease(File directory) {
        return directory != null && new File(directory, "index.html").isFile();
    }

    /**
     * Returns null for a null pointer, a path that is not version-shaped, or one whose canonical
     * form falls outside releasesDir; the directory need not exist.
     */
    private static File resolveReleaseDirectory(File releasesDir, JSONObject pointer) {
        if (pointer == null) return null;
        String path = pointer.optString("path", "");
        if (!isSafeVersion(path)) return null;
        File directory = new File(releasesDir, path);
        try {
            return directory.getCanonicalPath().startsWith(releasesDir.getCanonicalPath() + File.separator)
                ? directory
                : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes name.tmp, syncs it to disk, then renames it over the target, so a reader sees either
     * the old pointer or the new one in full.
     */
    private static void writePointer(File releasesDir, String name, JSONObject value) throws IOException {
        File target = new File(releasesDir, name);
        File temporary = new File(releasesDir, name + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        moveAtomically(temporary, target);
    }

    /**
     * Os.rename replaces the target in one step; the ErrnoException is wrapped so callers handle a
     * single IOException type.
     */
    private static void moveAtomically(File source, File destination) throws IOException {
        try {
            Os.rename(source.getAbsolutePath(), destination.getAbsolutePath());
        } catch (ErrnoException e) {
            throw new IOException("Unable to atomically switch web release", e);
        }
    }

    /**
     * A missing, unparsable or over-64-KiB file yields null, which callers treat the same as
     * having no pointer.
     */
    private static JSONObject readJson(File file) {
        if (!file.isFile()) return null;
        try (InputStream input = new FileInputStream(file)) {
            return new JSONObject(new String(readAll(input, 64 * 1024), StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.w(TAG, "Ignoring invalid release pointer: " + file.getName());
            return null;
        }
    }

    /**
     * Falls back to 0.0.0 when the asset is missing or unreadable, so any remote version with a
     * nonzero part counts as newer.
     */
    private static String readBundledVersion(Context context) {
        try (InputStream input = context.getAssets().open("public/version.json")) {
            return new JSONObject(new String(readAll(input, 64 * 1024), StandardCharsets.UTF_8))
                .optString("version", "0.0.0");
        } catch (Exception e) {
            return "0.0.0";
        }
    }

    /**
     * The limit check runs before each write, so the buffer never holds more than limit bytes.
     */
    private static byte[] readAll(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > limit) throw new IOException("Response is too large");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Formats the digest as two lowercase hex digits per byte, giving 64 characters in the form
     * isSha256 accepts.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder result = new StringBuilder();
        for (byte value : digest.digest()) result.append(String.format(Locale.US, "%02x", value));
        return result.toString();
    }

    /**
     * Deletes every version-named directory except the active one and the one previous.json names;
     * it is called after the new previous pointer is written, so the release just replaced is
     * kept.
     */
    private static void pruneReleases(File releasesDir, String activeVersion) {
        JSONObject previous = readJson(new File(releasesDir, PREVIOUS_FILE));
        String previousPath = previous == null ? "" : previous.optString("path", "");
        File[] children = releasesDir.listFiles(child -> child.isDirectory()
            && isSafeVersion(child.getName())
            && !child.getName().equals(activeVersion)
            && !child.getName().equals(previousPath));
        if (children == null) return;
        List<File> releases = new ArrayList<>();
        for (File child : children) releases.add(child);
        releases.sort(Comparator.comparing(File::getName));
        while (!releases.isEmpty()) deleteRecursively(releases.remove(0));
    }

    /**
     * Children go first because File.delete removes only empty directories; delete failures are
     * ignored.
     */
    private static void deleteRecursively(File path) {
        if (path == null || !path.exists()) return;
        File[] children = path.listFiles();
        if (children != null) for (File child : children) deleteRecursively(child);
        path.delete();
    }

    /**
     * Accepts one to four dot-separated digit groups, such as 1.0.48, which keeps separators and
     * .. out of paths built from the value.
     */
    private static boolean isSafeVersion(String value) {
        return value != null && value.matches("[0-9]+(?:\\.[0-9]+){0,3}");
    }

    private static boolean isSha256(String value) {
        return value != null && value.matches("[0-9a-f]{64}");
    }

    /**
     * Resolves value against the manifest URL, so a relative entry like pkg.zip lands beside the
     * manifest. Returns null for blank input, bad syntax or a non-HTTPS result.
     */
    private static String resolveUrl(String baseUrl, String value) {
        try {
            if (value == null || value.trim().isEmpty()) return null;
            URL resolved = new URL(new URL(baseUrl), value.trim());
            return "https".equalsIgnoreCase(resolved.getProtocol()) ? resolved.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Compares numeric parts from left to right, treating missing parts as zero: 1.2 against 1.2.0
     * gives 0, and 1.10 against 1.9 is positive. A non-numeric part throws NumberFormatException.
     */
    private static int compareVersions(String left, String right) {
        String[] leftParts = left.split("\\.");
        String[] rightParts = right.split("\\.");
        int max = Math.max(leftParts.length, rightParts.length);
        for (int index = 0; index < max; index += 1) {
            int leftValue = index < leftParts.length ? Integer.parseInt(leftParts[index]) : 0;
            int rightValue = index < rightParts.length ? Integer.parseInt(rightParts[index]) : 0;
            if (leftValue != rightValue) return Integer.compare(leftValue, rightValue);
        }
        return 0;
    }
}
