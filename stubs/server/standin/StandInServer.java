package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unnamed.AckMessage2;

/**
 * A small stand-in for the app's game server, which is not part of this project: it lets the
 * app's network code run against something. Plain TCP on 127.0.0.1 only, the app's binary
 * protocol spoken through the app's own message classes (see Requests), state kept in memory
 * (ServerState), and a tiny HTTP side on 127.0.0.1 serving files from a folder it makes (the URIs
 * it gives the client point there).
 *
 * In-process: {@code new StandInServer(0, 0).start()}, then {@link #getPort()}, {@link #stop()}.
 * Command line: {@code java standin.StandInServer port [http-port]} (0 = a free port).
 */
public class StandInServer {

    /** The client closes a socket that has been silent for 30 s. */
    static final long KEEP_ALIVE_MS = 20000;

    public final ServerState state = new ServerState();
    public final Requests requests = new Requests();
    final Set<ClientConnection> connections = ConcurrentHashMap.newKeySet();

    private final int requestedPort;
    private final int requestedHttpPort;
    private ServerSocket listener;
    private HttpServer http;
    private Path httpRoot;
    private ScheduledExecutorService keepAlive;

    public StandInServer(int port, int httpPort) {
        this.requestedPort = port;
        this.requestedHttpPort = httpPort;
    }

    public StandInServer(int port) {
        this(port, 0);
    }

    public synchronized void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();

        httpRoot = Files.createTempDirectory("standin-http");
        http = HttpServer.create(new InetSocketAddress(loopback, requestedHttpPort), 0);
        http.createContext("/", this::serveFile);
        http.start();

        listener = new ServerSocket(requestedPort, 50, loopback);
        Thread acceptor = new Thread(this::acceptLoop, "standin-accept");
        acceptor.setDaemon(true);
        acceptor.start();

        keepAlive = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "standin-keepalive");
            t.setDaemon(true);
            return t;
        });
        keepAlive.scheduleWithFixedDelay(this::keepAlive, 1, 1, TimeUnit.SECONDS);

        log("listening on 127.0.0.1:" + getPort() + ", http " + getHttpBase() + " from " + httpRoot);
    }

    public synchronized void stop() {
        if (listener == null)
            return;
        try {
            listener.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        for (ClientConnection c : connections)
            c.close();
        keepAlive.shutdownNow();
        http.stop(0);
        listener = null;
        log("stopped");
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public String getHttpBase() {
        return "http://127.0.0.1:" + getHttpPort();
    }

    /** The folder the HTTP side serves; empty at start. */
    public Path getHttpRoot() {
        return httpRoot;
    }

    private void acceptLoop() {
        ServerSocket serverSocket = listener;
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                ClientConnection c = new ClientConnection(this, socket);
                connections.add(c);
                c.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed())
                    log("accept failed: " + e);
            }
        }
    }

    /** Sends AckMessage2 to each logged-in client that has been sent nothing for 20 s. */
    private void keepAlive() {
        long now = System.currentTimeMillis();
        for (ClientConnection c : connections) {
            if (c.user != null && now - c.lastWrite >= KEEP_ALIVE_MS) {
                try {
                    c.send(new AckMessage2());
                } catch (IOException e) {
                    c.close();
                }
            }
        }
    }

    /** GET of a file under the HTTP root; anything else is 404. */
    private void serveFile(HttpExchange exchange) throws IOException {
        Path file = httpRoot.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if ("GET".equals(exchange.getRequestMethod()) && file.startsWith(httpRoot) && Files.isRegularFile(file)) {
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type",
                    file.toString().endsWith(".json") ? "application/json" : "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        log("http " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + exchange.getResponseCode());
        exchange.close();
    }

    void log(String text) {
        System.out.println("[standin] " + text);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        StandInServer server = new StandInServer(port, httpPort);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
