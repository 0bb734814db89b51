package eldetia.game.browser;

import okhttp3.OkHttpClient;

/**
 * The one OkHttp client that every LayaFileDownloader shares. The first downloader builds client
 * from builder.
 */
public class LayaHttpClient {
    public static OkHttpClient.Builder builder = new OkHttpClient.Builder();
    public static OkHttpClient client = null;
}
