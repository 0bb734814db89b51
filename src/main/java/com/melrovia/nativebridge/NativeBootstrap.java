/*
 * Boots the game from a signed, hash-checked resource release and hands a local entry URL to the
 * caller. start shows BootScreen, then a worker thread reads the persisted active pointer
 * (sequence and digest) and re-verifies that cached release. It then tries a remote release and
 * compares the result with the release bundled in assets. The chosen release's files are copied or
 * downloaded into a directory named by its digest, and the pointer is rewritten only when the
 * sequence rises. A VerifiedHttpServer is then started over that directory, and its URL is stored
 * in the static entry, which stop clears.
 */
package com.melrovia.nativebridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds boot state only in static fields, so one boot result is shared process-wide until stop is
 * called.
 */
public final class NativeBootstrap {
    /**
     * Called on the UI thread with the local URL, and only after verification succeeded and the
     * activity is still alive.
     */
    public interface Ready { void accept(String entryUrl); }

    /**
     * Written by the boot worker and read from other threads, hence volatile; it is null before a
     * successful boot and after stop.
     */
    private static volatile String entry;
    private static volatile VerifiedHttpServer server;

    /**
     * Throws instead of returning null, so a caller cannot load game content before the boot has
     * verified it.
     */
    public static String trustedEntry() {
        if (entry == null) throw new IllegalStateException("BOOT_NOT_VERIFIED");
        return entry;
    }

    /**
     * Must be called on the UI thread, because BootScreen.show calls setContentView directly; all
     * later work happens on the worker thread.
     */
    public static void start(Activity activity, Ready ready) {
        BootScreen boot = new BootScreen(activity);
        boot.show();
        Thread worker = new Thread(() -> {
            try {
                // The no-backup directory keeps the cached releases out of device backups.
                File root = new File(activity.getNoBackupFilesDir(), "melrovia-trusted");
                if (!root.isDirectory() && !root.mkdirs()) throw new IOException("CACHE_UNAVAILABLE");
                // AtomicFile keeps the pointer at either its old or its new contents if a write is
                // interrupted.
                AtomicFile active = new AtomicFile(new File(root, "active.json"));
                JSONObject state;
                try {
                    state = new JSONObject(new String(active.readFully(), StandardCharsets.UTF_8));
                } catch (FileNotFoundException missing) {
                    state = new JSONObject();
                }
                long currentSequence = state.optLong("sequence", 0L);
                String currentDigest = state.optString("digest", "");
                Release current = null;
                File currentDir = null;
                if (currentSequence > 0) {
                    // The digest becomes a directory name, so only 64 lowercase hex characters are
                    // accepted, which keeps separators and dots out of the path.
                    if (!currentDigest.matches("[0-9a-f]{64}")) throw new IOException("STATE_INVALID");
                    currentDir = new File(root, currentDigest);
                    // activeResource is true here, so a cached release that names another
                    // resourceRoot still parses and can reach the migration check below.
                    current = parse(activity, TrustCrypto.readBounded(
                        new FileInputStream(new File(currentDir, "runtime-release.json")), 4 * 1024 * 1024), true);
                    // The pointer must agree with the envelope stored inside its own directory, or
                    // the state is treated as corrupt.
                    if (current.sequence != currentSequence || !current.digest.equals(currentDigest))
                        throw new IOException("STATE_INVALID");
                    // Every cached file is re-hashed on each boot; any size or hash difference
                    // aborts the boot.
                    verifyFiles(currentDir, current);
                    // A cached release from another origin is dropped only if the bundled release
                    // is strictly newer. currentSequence keeps its old value, so later rollback
                    // checks still compare against it.
                    if (!current.manifest.optString("resourceRoot").equals("https://game-assets.example/mobile/")) {
                        Release bundled = parse(activity, TrustCrypto.readBounded(
                            activity.getAssets().open("melrovia-trusted/runtime-release.json"), 4 * 1024 * 1024));
                        if (bundled.sequence <= currentSequence) throw new IOException("ORIGIN_MIGRATION_REJECTED");
                        current = null;
                        currentDir = null;
                    }
                }

                boot.update("正在检查资源版本…", 10);
                // Stays true unless the remote manifest was downloaded and fully applied; it
                // decides whether the fallback toast appears.
                boolean usedCurrent = true;
                byte[] remoteBytes = null;
                // Any download failure (offline, non-200 status, oversize) is swallowed and leaves
                // remoteBytes null, so boot continues with local releases.
                try { remoteBytes = download("https://game-assets.example/mobile/runtime-release.json", 4 * 1024 * 1024); usedCurrent = false; }
                catch (Exception unreachable) {}
                if (remoteBytes != null) {
                    try {
                        Release remote = parse(activity, remoteBytes);
                        // The rollback decision is made against the persisted pointer values, not
                        // against current, which may have been dropped by migration.
                        if (!TrustCrypto.sequenceAllowed(remote.sequence, remote.digest, currentSequence, currentDigest))
                            throw new IOException("ROLLBACK_REJECTED");
                        // A remote release with the same digest as the cached one needs no
                        // materializing.
                        if (current == null || !remote.digest.equals(current.digest)) {
                            currentDir = materialize(activity, root, remote, false, boot);
                            current = remote;
                        }
                    } catch (UpgradeRequired required) { throw required; }
                    catch (Exception update) { usedCurrent = true; }
                }

                // The bundled release is always checked and takes over when it is newer than the active one
                Release bundled = parse(activity, TrustCrypto.readBounded(
                    activity.getAssets().open("melrovia-trusted/runtime-release.json"), 4 * 1024 * 1024));
                // Two different releases must never share a sequence. For example, persisted 7/A
                // and bundled 7/B fails here.
                if (bundled.sequence == currentSequence && !bundled.digest.equals(currentDigest))
                    throw new IOException("BUNDLE_SEQUENCE_CONFLICT");
                // The bundled release wins when nothing usable is active or it is strictly newer.
                // For example, remote 5 and bundled 6 gives bundled.
                if (current == null || bundled.sequence > current.sequence) {
                    // Guards against a bundle older than the persisted pointer. On a first run
                    // currentSequence is 0, so any valid bundle passes.
                    if (bundled.sequence < currentSequence) throw new IOException("BUNDLE_ROLLBACK_REJECTED");
                    currentDir = materialize(activity, root, bundled, true, boot);
                    current = bundled;
                }
                boot.update("验证完成，正在进入游戏…", 100);
                // The pointer only moves forward. If the persisted and chosen sequence are both 5,
                // nothing is written.
                if (current.sequence > currentSequence) {
                    JSONObject next = new JSONObject();
                    next.put("sequence", current.sequence);
                    next.put("digest", current.digest);
                    FileOutputStream out = active.startWrite();
                    // finishWrite commits the new pointer; failWrite discards the partial write so
                    // the previous pointer stays readable.
                    try { out.write(next.toString().getBytes(StandardCharsets.UTF_8)); active.finishWrite(out); }
                    catch (Exception e) { active.failWrite(out); throw e; }
                }
                Log.i("MelroviaBoot", "ACTIVE_SEQUENCE " + current.sequence);
                final boolean fallback = usedCurrent;
                // The server is kept in the static field so stop can close it later.
                entry = (server = new VerifiedHttpServer(currentDir, current.paths)).entry();
                final String trusted = entry;
                // Runs on the worker thread with the final URL, before the UI callback receives
                // it.
                NativeNetworkPolicy.probe(trusted);
                activity.runOnUiThread(() -> {
                    // If the activity went away during boot, stop releases the server and clears
                    // entry instead of calling ready.
                    if (activity.isFinishing() || activity.isDestroyed()) stop();
                    else {
                        if (fallback) Toast.makeText(activity, "更新暂不可用，使用已验签资源", Toast.LENGTH_LONG).show();
                        ready.accept(trusted);
                    }
                });
            } catch (Exception e) {
                // Worker errors arrive wrapped in RuntimeException and ExecutionException from
                // materialize, so the innermost cause carries the code such as FILE_HASH_MISMATCH.
                Throwable root = e;
                while (root.getCause() != null) root = root.getCause();
                String reason = root.getMessage();
                Log.e("MelroviaBoot", "BOOT_FAILED " + root.getClass().getSimpleName() + " "
                    + (reason != null && reason.matches("[A-Z_]{1,80}") ? reason : "RESOURCE_READ_FAILED"));
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    // Only the top-level exception is tested; UpgradeRequired reaches here
                    // unwrapped, either from parse or from the remote-path rethrow.
                    String message = e instanceof UpgradeRequired
                        ? "此资源要求更高的APP版本，请安装新版应用。"
                        : "资源验签或完整性验证失败，已停止执行游戏。请重试或联系管理员。";
                    new AlertDialog.Builder(activity)
                        .setTitle("无法启动游戏")
                        .setMessage(message)
                        .setPositiveButton("关闭", (d, w) -> activity.finish())
                        .setCancelable(false)
                        .show();
                });
            }
        }, "melrovia-secure-bootstrap");
        // The daemon flag lets the thread not hold the JVM open on its own.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * manifest is the signed body, envelope is the raw signed bytes written to disk for
     * re-verification, and digest is the SHA-256 of the body, which also names the directory.
     * sequence is 0 when the field is missing, which parse rejects.
     */
    private static final class Release {
        JSONObject manifest; byte[] envelope; Set<String> paths = new HashSet<>(); String digest; long sequence;
        Release(JSONObject manifest, byte[] envelope, String digest) {
            this.manifest = manifest; this.envelope = envelope; this.digest = digest;
            this.sequence = manifest.optLong("sequence");
        }
    }

    /**
     * Used for releases fetched from the network or assets, so the resourceRoot rule is enforced.
     */
    private static Release parse(Activity activity, byte[] bytes) throws Exception { return parse(activity, bytes, false); }

    /**
     * Checks run in order: envelope fields, a key id equal to the hash of the embedded key, the
     * signature over the body, then the manifest policy and file list.
     */
    private static Release parse(Activity activity, byte[] bytes, boolean activeResource) throws Exception {
        JSONObject envelope = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        byte[] key = Base64.decode("MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA6mGIV0VTfw5rrC1ogSne22lhTl3MmnoCuf00tglB5G9oTK189W5va4VNSvN+azbKESRrRjr7HF92K3Si7C6pS8Muw3zQ0w+XH4jG/u/W9NGCgepNBwnVt76g0DSn1rcRpcRmeoYiGxj6SkRHKce79mXq5xBUdqslo1zBwGxkViXHsKxGnpKDcPQXwB3NkqDlB+pVT25IzqcmoKzkOqMlX8bQS5Vt1yXUMnZB9W+07AQMmaVqlOnWZ9OVf1L3viE0Bh1pezl0lSZqMIiaMJc5mPlxq2TLkTtPd0SSUyH4bGiTczKikKGLrCnx7ik6QLaYBbqSTZYW4E92kAz5ZsHBKx+1JOEA1wQM/7xS5/W1PNT2pkafDYM0l/4YYcWEofABZ7ArPSuCHjrlEU3Uz2NeseCoXsW4zZbmKVELGeX5oDJNc32wKLd3/7qh80JKsWEwMeHImqR4OBhtwHoPtEoiJ1AtqlSV3KBSq1ztRGNPkq0fQX1CUdJBnNY2SBDd8VoXAgMBAAE=",
            Base64.NO_WRAP);
        // The keyId ties the envelope to this exact embedded key, so any envelope made for a
        // different key fails before the signature check.
        if (envelope.optInt("schema") != 1 || !envelope.optString("algorithm").equals("RSA-SHA256")
            || !envelope.optString("keyId").equals(TrustCrypto.sha256(key)))
            throw new IOException("ENVELOPE_INVALID");
        byte[] body = Base64.decode(envelope.getString("body"), Base64.NO_WRAP);
        byte[] signature = Base64.decode(envelope.getString("signature"), Base64.NO_WRAP);
        // The body size is capped before the more costly signature verification.
        if (body.length > 2 * 1024 * 1024 || !TrustCrypto.verify(key, body, signature))
            throw new IOException("SIGNATURE_INVALID");
        JSONObject manifest = new JSONObject(new String(body, StandardCharsets.UTF_8));
        Release release = new Release(manifest, bytes, TrustCrypto.sha256(body));
        // The sequence is capped at 2^53-1, the largest integer a JavaScript number represents
        // exactly. The entry file and applicationId are also pinned.
        if (manifest.optInt("schema") != 1 || !manifest.optString("applicationId").equals(activity.getPackageName())
            || release.sequence < 1 || release.sequence > 9007199254740991L
            || !manifest.optString("contentVersion").matches("[a-zA-Z0-9][a-zA-Z0-9._-]{0,63}")
            || !manifest.optString("entry").equals("index.js")
            || !activeResource && !manifest.optString("resourceRoot").equals("https://game-assets.example/mobile/"))
            throw new IOException("POLICY_INVALID");
        String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        // A negative comparison means this app is older than the manifest's minimum, which throws
        // UpgradeRequired before the file list is examined.
        if (TrustCrypto.version(versionName, manifest.getString("minAppVersion")) < 0) throw new UpgradeRequired();
        JSONArray files = manifest.getJSONArray("files");
        // A release lists between 1 and 5000 files.
        if (files.length() < 1 || files.length() > 5000) throw new IOException("FILES_INVALID");
        long totalBytes = 0;
        for (int i = 0; i < files.length(); i++) {
            JSONObject entry = files.getJSONObject(i);
            String path = entry.getString("path");
            long fileBytes = entry.getLong("bytes");
            // A failed add means the path is a duplicate. Each file must be 0 to 32 MiB with a
            // lowercase hex SHA-256.
            if (!TrustCrypto.safePath(path) || !release.paths.add(path) || fileBytes < 0
                || fileBytes > 32 * 1024 * 1024 || !entry.getString("sha256").matches("[0-9a-f]{64}"))
                throw new IOException("FILES_INVALID");
            totalBytes += fileBytes;
        }
        // The total cap binds before the per-file caps do: 5000 files of 32 MiB would far exceed
        // 512 MiB. The entry file index.js must also be listed.
        if (totalBytes > 512 * 1024 * 1024 || !release.paths.contains("index.js")) throw new IOException("SIZE_LIMIT");
        return release;
    }

    /**
     * Only files named in the manifest are checked; other files in the directory are not looked
     * at.
     */
    private static void verifyFiles(File directory, Release release) throws Exception {
        JSONArray files = release.manifest.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            JSONObject entry = files.getJSONObject(i);
            TrustCrypto.verifyFile(new File(directory, entry.getString("path")), entry.getLong("bytes"), entry.getString("sha256"));
        }
    }

    /**
     * Reuses an existing digest directory after re-verifying it. Otherwise it fills a fresh
     * staging directory with 4 threads, writes the envelope, verifies everything, and renames the
     * directory into place, so a digest directory only ever appears complete.
     */
    private static File materialize(Activity activity, File root, Release release, boolean bundled, BootScreen boot) throws Exception {
        File directory = new File(root, release.digest);
        if (directory.isDirectory()) { verifyFiles(directory, release); return directory; }
        // A random name keeps separate attempts, including leftovers from earlier runs, from
        // sharing a staging directory.
        File staging = new File(root, "staging-" + UUID.randomUUID());
        if (!staging.mkdir()) throw new IOException("STAGING_UNAVAILABLE");
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<?>> tasks = new ArrayList<>();
        JSONArray files = release.manifest.getJSONArray("files");
        AtomicInteger done = new AtomicInteger();
        boot.update(bundled ? "正在准备已签名资源…" : "正在下载已签名资源…", 15);
        try {
            for (int index = 0; index < files.length(); index++) {
                JSONObject entry = files.getJSONObject(index);
                tasks.add(pool.submit(() -> {
                    try {
                        String path = entry.getString("path");
                        File file = new File(staging, path);
                        File parent = file.getParentFile();
                        // mkdirs can return false when another worker created the same parent at
                        // the same moment, hence the second isDirectory check.
                        if (!parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory())
                            throw new IOException("CACHE_UNAVAILABLE");
                        // Assets and the remote host use the same layout, contentVersion then the
                        // path; only the remote path is URL-encoded.
                        byte[] bytes = bundled
                            ? TrustCrypto.readBounded(activity.getAssets().open("melrovia-trusted/"
                                + release.manifest.getString("contentVersion") + "/" + path), entry.getLong("bytes"))
                            : download("https://game-assets.example/mobile/"
                                + release.manifest.getString("contentVersion") + "/" + encodePath(path), entry.getLong("bytes"));
                        // The bytes are checked in memory before anything is written, so a
                        // mismatching file never lands in staging.
                        if (bytes.length != entry.getLong("bytes") || !TrustCrypto.sha256(bytes).equals(entry.getString("sha256")))
                            throw new IOException("FILE_HASH_MISMATCH");
                        // sync makes each file durable before the later rename activates the
                        // directory.
                        try (FileOutputStream out = new FileOutputStream(file)) { out.write(bytes); out.getFD().sync(); }
                        int finished = done.incrementAndGet();
                        // Progress is reported every 16 files and at the last one, mapped onto 15
                        // to 90 percent. For example, 80 of 160 files gives 15 + 6000/160 = 52.
                        if (finished == files.length() || finished % 16 == 0) {
                            boot.update((bundled ? "正在准备资源 " : "正在下载资源 ") + finished + " / " + files.length(),
                                15 + finished * 75 / files.length());
                        }
                    } catch (Exception resourceError) { throw new RuntimeException(resourceError); }
                }));
            }
            // Tasks are awaited in submission order, each for up to ten minutes; the first failure
            // or timeout ends the attempt.
            for (Future<?> task : tasks) task.get(10, java.util.concurrent.TimeUnit.MINUTES);
            // The envelope is written only after all files succeed, so the next boot can parse and
            // re-verify this directory.
            try (FileOutputStream out = new FileOutputStream(new File(staging, "runtime-release.json"))) {
                out.write(release.envelope); out.getFD().sync();
            }
            boot.update("正在校验资源完整性…", 95);
            // Everything is re-read from disk and checked once more before activation.
            verifyFiles(staging, release);
            // If the rename fails, no digest directory exists and the staging copy is deleted
            // below.
            if (!staging.renameTo(directory)) throw new IOException("ACTIVATION_FAILED");
        } finally {
            // On failure, unfinished downloads are cancelled so they stop writing into staging.
            for (Future<?> task : tasks) if (!task.isDone()) task.cancel(true);
            pool.shutdownNow();
            // A failed attempt's staging directory is deleted once the cancelled workers have
            // stopped writing into it; after activation it no longer exists.
            if (staging.exists() && pool.awaitTermination(10, java.util.concurrent.TimeUnit.MINUTES)) deleteTree(staging);
        }
        return directory;
    }

    /**
     * Deletes children before the directory itself; failed deletes are ignored.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }

    /**
     * Encodes each segment but keeps the slashes, and turns the form-encoding '+' into %20. For
     * example, "my file/a+b.js" becomes "my%20file/a%2Bb.js".
     */
    private static String encodePath(String path) throws Exception {
        StringBuilder encoded = new StringBuilder();
        for (String part : path.split("/")) {
            if (encoded.length() > 0) encoded.append('/');
            encoded.append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
        }
        return encoded.toString();
    }

    /**
     * Accepts only https URLs without user info. Redirects are not followed, so any status other
     * than 200 is rejected. A declared length over the limit is refused before reading, and
     * readBounded caps the actual body.
     */
    private static byte[] download(String value, long limit) throws Exception {
        URL url = new URL(value);
        if (!url.getProtocol().equals("https") || url.getUserInfo() != null) throw new IOException("HTTPS_REQUIRED");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK || contentLength(connection) > limit)
                throw new IOException("DOWNLOAD_REJECTED");
            return TrustCrypto.readBounded(connection.getInputStream(), limit);
        } finally { connection.disconnect(); }
    }

    /**
     * Returns -1 for a missing or unparsable header, so the limit check passes and readBounded
     * alone enforces the cap.
     */
    private static long contentLength(HttpsURLConnection connection) {
        try { return Long.parseLong(connection.getHeaderField("Content-Length")); } catch (Exception ignored) { return -1; }
    }

    /**
     * Clears entry first so trustedEntry fails at once. It then swaps the server out before
     * closing it, so a repeated call finds null and closes nothing.
     */
    public static void stop() {
        entry = null;
        VerifiedHttpServer current = server;
        server = null;
        if (current != null) try { current.close(); } catch (IOException ignored) {}
    }

    /**
     * A distinct type so the failure handler can choose the upgrade message.
     */
    private static final class UpgradeRequired extends Exception {
        UpgradeRequired() { super("APP_UPGRADE_REQUIRED"); }
    }

    private static final class BootScreen {
        private final Activity activity;
        private final TextView message;
        private final ProgressBar progress;

        BootScreen(Activity activity) {
            this.activity = activity;
            this.message = new TextView(activity);
            this.progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        }

        /**
         * Must run on the UI thread. It switches the window to immersive full screen and replaces
         * the activity content with the boot layout.
         */
        void show() {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().setNavigationBarColor(Color.rgb(243, 248, 244));
            activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            FrameLayout root = new FrameLayout(activity);
            root.setBackgroundColor(Color.rgb(243, 248, 244));

            ImageView art = new ImageView(activity);
            art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Missing or undecodable art is only logged, and the screen keeps its plain
            // background. A null bitmap is turned into an IOException to share that path.
            try (InputStream input = activity.getAssets().open("melrovia-ui/loading-mint-v1.png")) {
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                if (bitmap == null) throw new IOException("BOOT_ART_INVALID");
                art.setImageBitmap(bitmap);
            } catch (IOException artError) {
                Log.w("MelroviaBoot", "BOOT_ART_FALLBACK");
            }
            root.addView(art, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // Converts dp to pixels; 24 dp is the padding shared by the title, the panel and the
            // margins.
            float density = activity.getResources().getDisplayMetrics().density;
            int pagePadding = (int) (24 * density);

            TextView title = new TextView(activity);
            title.setText("好友棋牌");
            title.setTextSize(30);
            title.setTextColor(Color.rgb(36, 70, 59));
            title.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            titleParams.topMargin = pagePadding;
            titleParams.leftMargin = pagePadding;
            titleParams.rightMargin = pagePadding;
            root.addView(title, titleParams);

            LinearLayout panel = new LinearLayout(activity);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setGravity(Gravity.CENTER);
            panel.setPadding(pagePadding, pagePadding / 2, pagePadding, pagePadding / 2);
            GradientDrawable panelShape = new GradientDrawable();
            // The high alpha byte makes the panel slightly translucent over the art.
            panelShape.setColor(0xE6F3F8F4);
            panelShape.setCornerRadius(16 * density);
            panel.setBackground(panelShape);

            message.setText("正在验证游戏资源与应用版本…");
            message.setTextSize(16);
            message.setTextColor(Color.rgb(36, 70, 59));
            message.setGravity(Gravity.CENTER);
            panel.addView(message, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            progress.setMax(100);
            // Stays indeterminate until the first update call sets a real value.
            progress.setIndeterminate(true);
            progress.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFF168874));
            progress.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFFD4E9DD));
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (8 * density));
            progressParams.topMargin = pagePadding / 2;
            panel.addView(progress, progressParams);

            // The panel is at most 720 dp wide and never wider than the screen minus both
            // paddings. For example, at density 2 and 1080 px, min(1440, 984) = 984.
            int maxPanelWidth = (int) (720 * density);
            int availableWidth = activity.getResources().getDisplayMetrics().widthPixels - pagePadding * 2;
            FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                Math.min(maxPanelWidth, availableWidth),
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            panelParams.bottomMargin = pagePadding;
            root.addView(panel, panelParams);
            activity.setContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        /**
         * Safe to call from worker threads, since it posts to the UI thread. Out-of-range percents
         * are clamped to 0 to 100, and the update is ignored once the activity is finishing.
         */
        void update(String value, int percent) {
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                message.setText(value + "  " + Math.max(0, Math.min(100, percent)) + "%");
                progress.setIndeterminate(false);
                progress.setProgress(Math.max(0, Math.min(100, percent)));
            });
        }
    }
}
