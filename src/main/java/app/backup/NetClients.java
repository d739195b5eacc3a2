package app.backup;

import app.net.AppDns;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

/** The OkHttp clients and the shared background thread. */
public abstract class NetClients {

    /** Main client: short timeouts, a ping interval, no redirects. */
    public static final OkHttpClient pollClient = new OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .pingInterval(10, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .connectionPool(new ConnectionPool(4, 2, TimeUnit.MINUTES))
        .dns(new AppDns())
        .followRedirects(false)
        .build();

    /** Second client: HTTP/1.1 only, its own connection pool, no redirects. */
    public static final OkHttpClient quickClient = new OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .protocols(Collections.singletonList(Protocol.HTTP_1_1))
        .connectionPool(new ConnectionPool(2, 1, TimeUnit.MINUTES))
        .dns(new AppDns())
        .followRedirects(false)
        .build();

    /** The one shared background thread. */
    public static final ExecutorService backgroundExecutor =
        Executors.newSingleThreadExecutor(new NamedThreadFactory(0));

    /**
     * Only the exception's simple class name is logged, never its message. The Task then runs on
     * the single background thread, after any work already queued there.
     */
    public static void logFailure(String path, IOException e) {
        DiagLog.writeLine("fail " + path + " " + e.getClass().getSimpleName());
        backgroundExecutor.execute(new Task("failed", false));
    }

    /** A copy of pollClient with a whole-call timeout (milliseconds). */
    public static OkHttpClient clientWithTimeout(int timeoutMs) {
        // newBuilder shares pollClient's connection pool and dispatcher. Only the whole-call
        // deadline is added, e.g. 20000 gives 20 s for connect, write and read together.
        return pollClient.newBuilder()
            .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .build();
    }
}
