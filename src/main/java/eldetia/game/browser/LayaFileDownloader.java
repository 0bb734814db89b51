/*
 * Downloads one URL into a local file on OkHttp and reports status, headers and progress to native
 * code through the static native callbacks, keyed by the ptr handle. Native code calls create,
 * then optionally addHeader, the timeout setters and setResumeInfo, then start. start either sends
 * a GET at once or first sends a HEAD to check the remote file, which decides whether to resume
 * with a Range header or restart. doRequest streams the body to disk, appending or truncating, and
 * calls onProgress about every 200 ms and once at the end. It ends with exactly one onResponse or
 * onFailure per download.
 */
package eldetia.game.browser;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LayaFileDownloader {
    /**
     * Accumulates the URL and caller headers; doHeadThenDownload copies them into the HEAD request
     * and later adds If-Range and Range to it for the GET.
     */
    public Request.Builder requestBuilder = new Request.Builder();
    /**
     * Derived from the shared client, so all downloaders share its dispatcher limits; the timeout
     * setters and doRequest mutate this builder before each build.
     */
    public OkHttpClient.Builder eagerClientBuilder;
    public String url = null;
    public String localFilePath = "";
    /**
     * Opaque native handle passed back unchanged as the first argument of every native callback.
     */
    public long ptr;
    /**
     * Holds the GET call only while it is in flight; the HEAD call is never stored here, so cancel
     * has no effect during the HEAD step.
     */
    public Call call = null;
    public long localFileSize = 0;  // 本地已下载的字节数
    /**
     * An empty string here means no stored value, and the HEAD comparison then skips this field.
     */
    public String metaETag = "";
    public String metaLastModified = "";
    public boolean checkRemoteChange = false;  // 是否检查远端更新（需要HEAD请求）
    public boolean resumeWanted = false;  // 是否尝试断点续传
    public static final String TAG = "LayaFileDownloader";

    public native static void onResponse(long ptr, int status, String rspHeader);

    public native static void onFailure(long ptr, int status);

    public native static void onProgress(long ptr, int totalBytes, int downloadedBytes, float speed);

    /**
     * Builds the process-wide client lazily, once, with at most 128 concurrent requests in total
     * and 10 per host.
     */
    public LayaFileDownloader() {

        if (LayaHttpClient.client == null) {
            Log.d(TAG, "cache path: " + ExportJavaFunction.GetInstance().m_pEngine.mCtx.getCacheDir());
            LayaHttpClient.client = LayaHttpClient.builder.build(); // use same thread pool for multipul client.
            LayaHttpClient.client.dispatcher().setMaxRequests(128);
            LayaHttpClient.client.dispatcher().setMaxRequestsPerHost(10);
        }
        eagerClientBuilder = LayaHttpClient.client.newBuilder();
    }

    /**
     * Sets the URL on the builder right away, so a malformed URL throws here in OkHttp before any
     * request exists.
     */
    public static LayaFileDownloader create(long ptr, String url, String filePath) {
        LayaFileDownloader downloader = new LayaFileDownloader();
        downloader.requestBuilder.url(url);
        downloader.url = url;
        downloader.localFilePath = filePath;
        downloader.ptr = ptr;
        return downloader;
    }

    /**
     * A cancelled GET reaches the onFailure callback in doRequest, which reports status -999.
     */
    static void cancel(LayaFileDownloader connection) {
        Log.d(TAG, "cancel ");
        if (connection.call != null) {
            connection.call.cancel();
        }
    }

    static void addHeader(LayaFileDownloader connection, String key, String value) {
        connection.requestBuilder.header(key, value);
    }

    // 设置断点续传相关信息
    static void setResumeInfo(LayaFileDownloader filedownloader, long localFileSize, String metaETag,  String metaLastModified, boolean checkRemoteChange) {
        // Null metadata becomes empty so later isEmpty and equals calls need no null checks.
        filedownloader.localFileSize = localFileSize;
        filedownloader.metaETag = (metaETag != null ? metaETag : "");
        filedownloader.metaLastModified = (metaLastModified != null ? metaLastModified : "");
        filedownloader.checkRemoteChange = checkRemoteChange;
        // Resume is wanted only for a positive byte count; zero or a negative size means a fresh
        // download.
        filedownloader.resumeWanted = (localFileSize > 0);
    }

    static void start(LayaFileDownloader filedownloader) {
        // The HEAD check runs only when both flags are set. Only the HEAD path adds a Range
        // header; the direct GET sends just the headers set through addHeader.
        if (filedownloader.checkRemoteChange && filedownloader.resumeWanted) {
            // 需要先HEAD请求检查远端文件是否变更
            doHeadThenDownload(filedownloader);
        } else {
            // 直接GET下载
            filedownloader.requestBuilder.get();
            doRequest(filedownloader);
        }
    }

    /**
     * Joins every header as "name:value\n", keeping repeated names as separate lines, e.g.
     * "Content-Type:text/plain\nETag:\"x\"\n".
     */
    static String getResponseHeaders(Response response) {
        Headers headers = response.headers();
        int sz = headers.size();
        StringBuilder sb = new StringBuilder(sz * 32);
        for (int i = 0; i < sz; i++) {
            String name = headers.name(i);
            String value = headers.value(i);
            sb.append(name).append(':').append(value).append('\n');
        }
        return sb.toString();
    }

    /**
     * 发送HEAD请求检查远端文件是否有变化：
     * - 如果ETag或Last-Modified不同于本地存储值 -> 文件变了，从头下载
     * - 如果未变 -> Range续传，使用If-Range
     */
    static void doHeadThenDownload(LayaFileDownloader filedownloader) {
        try {
            // The 30 s read timeout is set on the shared builder; doRequest later overrides it to
            // no timeout for the GET.
            OkHttpClient headClient = filedownloader.eagerClientBuilder
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            Request.Builder headRequestBuilder = new Request.Builder()
                    .url(filedownloader.url)
                    .head();
            // 复制已有的自定义header
            Request originalReq = filedownloader.requestBuilder.build();
            Headers origHeaders = originalReq.headers();
            for (int i = 0; i < origHeaders.size(); i++) {
                headRequestBuilder.header(origHeaders.name(i), origHeaders.value(i));
            }
            Request headRequest = headRequestBuilder.build();
            headClient.newCall(headRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.w(TAG, "HEAD request failed, fallback to download: " + e.getMessage());
                    // HEAD请求失败时回退到普通下载
                    applyResumeHeaders(filedownloader);
                    filedownloader.requestBuilder.get();
                    doRequest(filedownloader);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // 检查ETag和Last-Modified是否与本地存储的元信息一致
                        String remoteETag = response.header("ETag", "");
                        String remoteLastModified = response.header("Last-Modified", "");

                        boolean remoteChanged = false;
                        // 任一标识（双方都有值时）不一致即认为文件已变
                        if (!filedownloader.metaETag.isEmpty() && !remoteETag.isEmpty()) {
                            // Each identifier is compared only when both sides have it; if neither
                            // pair is comparable the file counts as unchanged and resume goes
                            // ahead.
                            remoteChanged = !filedownloader.metaETag.equals(remoteETag);
                        }
                        if (!filedownloader.metaLastModified.isEmpty() && !remoteLastModified.isEmpty()) {
                            remoteChanged = remoteChanged || !filedownloader.metaLastModified.equals(remoteLastModified);
                        }

                        if (remoteChanged) {
                            // 远端文件已更新，放弃断点续传，从头下载
                            filedownloader.resumeWanted = false;
                            // Clearing both fields makes applyResumeHeaders add nothing and makes
                            // doRequest truncate the file.
                            filedownloader.localFileSize = 0;
                            Log.d(TAG, "Remote file changed, restart download from scratch");
                        } else {
                            // 文件未变化，使用If-Range配合Range进行断点续传
                            // If-Range的值使用远端的ETag或Last-Modified
                            if (!remoteETag.isEmpty()) {
                                // If-Range makes the server send the full file with 200 instead of
                                // 206 when the validator no longer matches, and doRequest then
                                // overwrites.
                                filedownloader.requestBuilder.header("If-Range", remoteETag);
                            } else if (!remoteLastModified.isEmpty()) {
                                filedownloader.requestBuilder.header("If-Range", remoteLastModified);
                            }
                            // 添加本地文件Range头（由setResumeInfo存储）
                            applyResumeHeaders(filedownloader);
                            Log.d(TAG, "Remote file unchanged, resume from " + filedownloader.localFileSize);
                        }
                    } finally {
                        // The HEAD response is closed before the GET starts so its connection can
                        // be reused.
                        response.close();
                    }
                    // 继续GET下载
                    filedownloader.requestBuilder.get();
                    doRequest(filedownloader);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "HEAD request error: " + e.toString());
            // 异常时回退到普通下载
            filedownloader.requestBuilder.get();
            doRequest(filedownloader);
        }
    }

    /**
     * 根据resumeWanted状态添加Range请求头（由HEAD请求检查后调用）
     */
    static void applyResumeHeaders(LayaFileDownloader filedownloader) {
        if (filedownloader.resumeWanted && filedownloader.localFileSize > 0) {
            // For 1000 bytes already on disk this sends "bytes=1000-", asking for everything from
            // offset 1000 to the end.
            filedownloader.requestBuilder.header("Range", "bytes=" + filedownloader.localFileSize + "-");
        }
    }

    static void doRequest(LayaFileDownloader connection) {
        try {

            // A read timeout of 0 means no read timeout in OkHttp, so a slow but live body stream
            // is not cut off.
            connection.eagerClientBuilder.readTimeout(0, TimeUnit.MILLISECONDS);
            connection.call = connection.eagerClientBuilder
                    .build()
                    .newCall(connection.requestBuilder.build());
            connection.call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Cleared first so a later cancel does not act on a finished call.
                    connection.call = null;
                    Log.e(TAG, "onFailure " + e.getMessage());
                    // -999 marks a cancelled call; 0 marks any other transport failure.
                    if (call.isCanceled())
                        LayaFileDownloader.onFailure(connection.ptr, -999);
                    else
                        LayaFileDownloader.onFailure(connection.ptr, 0);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    connection.call = null;
                    int code = response.code();

                    // 请求续传时收到416 Range Not Satisfiable：按200上报
                    if (code == 416 && connection.resumeWanted && connection.localFileSize > 0) {
                        String responseHeader416 = getResponseHeaders(response);
                        response.close();
                        LayaFileDownloader.onResponse(connection.ptr, 200, responseHeader416);
                        return;
                    }

                    InputStream is = response.body().byteStream();
                    String responseHeader = getResponseHeaders(response);
                    BufferedOutputStream bos = null;
                    File f;
                    FileOutputStream out = null;
                    boolean isAppend = false;

                    // 判断是否是断点续传的206响应
                    // 206响应携带Content-Range头，必须确认resumeWanted才认为是续传
                    if (code == 206 && connection.resumeWanted && connection.localFileSize > 0) {
                        isAppend = true;
                    } else {
                        // 非206或未本地有文件 -> 普通新下载
                        isAppend = false;
                    }

                    // 如果resumeWanted=true但服务器未返回206（忽略Range返回完整内容），
                    // 则覆盖写入，从头保存
                    if (connection.resumeWanted && connection.localFileSize > 0 && code != 206) {
                        isAppend = false;
                    }

                    f = new File(connection.localFilePath);
                    byte data[] = new byte[65536];
                    int count = -1;
                    int total = -1;
                    int receivedSize = 0;
                    long lastReportedSize = 0;
                    try {
                        // 确定文件写入模式并打开输出流
                        if (isAppend) {
                            out = new FileOutputStream(f, true);
                        } else {
                            out = new FileOutputStream(f, false);
                        }
                        bos = new BufferedOutputStream(out, 65536);
                        // contentLength is -1 when unknown, and total then stays -1 because the
                        // adjustment below needs a positive value.
                        total = (int) response.body().contentLength();

                        // 对于续传的情况，total是剩余字节数，需要加上已下载的字节数
                        if (isAppend && total > 0) {
                            // Example: 1000 bytes on disk plus a 206 body of 4000 gives total
                            // 5000, so progress covers the whole file.
                            total += (int) connection.localFileSize;
                        }

                        float downloadSpeed = 0;
                        long lastTime = System.nanoTime();
                        // Progress starts from the bytes already on disk when appending, e.g.
                        // 1000, not from 0.
                        receivedSize = isAppend ? (int) connection.localFileSize : 0;
                        // Speed counts only bytes from this response. The baseline starts at the
                        // bytes already on disk, and lastReportedSize holds the byte count at the
                        // last report.
                        lastReportedSize = receivedSize;

                        while ((count = is.read(data)) != -1) {
                            receivedSize += count;
                            bos.write(data, 0, count);
                            long currentTime = System.nanoTime();
                            long timePassed = currentTime - lastTime;
                            // 200,000,000 nanoseconds is 200 ms, which caps progress calls at
                            // about five per second.
                            if (timePassed >= 200000000) // 已经过了200ms
                            {
                                lastTime = currentTime;
                                // Example: 500,000 new bytes over 250,000,000 ns gives 500000 /
                                // 0.25 = 2,000,000 bytes per second.
                                downloadSpeed = (receivedSize - lastReportedSize) / ((float) timePassed / 1000000000);
                                lastReportedSize = receivedSize;
                                onProgress(connection.ptr, total, receivedSize, downloadSpeed);
                            }
                        }

                        bos.flush();
                        // 最后再抛一次，确保100%
                        onProgress(connection.ptr, total, receivedSize, downloadSpeed);

                        // Success is reported only after the whole body has been read and flushed
                        // to disk.
                        LayaFileDownloader.onResponse(connection.ptr, code, responseHeader);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "download file error:" + e.toString());
                        // Any read or write error reports -1; a partly written file is left on
                        // disk.
                        LayaFileDownloader.onFailure(connection.ptr, -1);
                    } finally {
                        if (bos != null) {
                            try {
                                bos.close();
                            } catch (IOException ioex) {
                            }
                        }
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException ioex) {

                            }
                        }
                    }
                    // Closed after the streams, on both the success and the error path.
                    response.close();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error in doRequest: " + e.toString());
            // Covers a synchronous failure while building or enqueuing the call, also reported as
            // -1.
            onFailure(connection.ptr, -1);
        }

    }

    static void setReadTimeout(LayaFileDownloader connection, int timeout) {
        // Takes effect at the next build of this builder, in doRequest or in the HEAD step.
        connection.eagerClientBuilder.readTimeout(timeout, TimeUnit.MILLISECONDS);
    }

    static void setConnectTimeout(LayaFileDownloader connection, int timeout) {
        // Applies to both the HEAD and GET clients, since both are built from this builder.
        connection.eagerClientBuilder.connectTimeout(timeout, TimeUnit.MILLISECONDS);
    }
}
