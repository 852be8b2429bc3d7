// Stand-in: the local server that takes the place of the outside services the app reaches
// (web translation API, cloud speech recognition APIs, server time, telemetry) on 127.0.0.1.
package localserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class LocalServer {
    private LocalServer() {
    }

    /** Starts every API on 127.0.0.1:port (0 picks a free port) and returns the running server. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        OneSentenceApi.register(server);
        TranslationApi.register(server);
        RealtimeApi.register(server);
        // Slices of a voice come in parallel and transcribing takes a while: serve on many threads.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }
}
