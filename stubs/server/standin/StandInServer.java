package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import plato.lib.common.UUID;
import unnamed.KeepAliveAck;
import unnamed.BaseMessage;
import unnamed.PresencePacket;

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

    /** The Range headers of the file GETs served, as "path bytes=N-". */
    public final List<String> ranges = java.util.Collections.synchronizedList(new ArrayList<>());

    /**
     * The operator's line drops the next GET of a path ("/games/x.zip") after this many bytes of
     * its body. That body goes out chunked, so the client sees the transfer break, not end.
     */
    public final java.util.Map<String, Integer> dropNextDownload = new ConcurrentHashMap<>();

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
        makeFiles();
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

    /** Revision of the games the stand-in lists: a placeholder bundle with no game logic. */
    static final String PLACEHOLDER_REVISION = "standin-placeholder-1";

    /**
     * Writes what the HTTP side serves: the game list blob (CatalogPack's URL,
     * GameTypeDownloader reads "gamelist"), the shop catalogue blob (SessionSettings' URL,
     * CatalogDownloader reads "catalog"; the stand-in sells nothing) and the bundle of the listed
     * game at <game download URI>/<revision>.zip, holding the two files GameDownloaderTask
     * checks for: dictionary.json and game/main.js.
     */
    private void makeFiles() throws IOException {
        String game = "{\"revision\":\"" + PLACEHOLDER_REVISION + "\",\"id\":\"placeholder\","
                + "\"protocol_version\":1,\"minimum_sonic_version\":0,\"ui_data\":{\"sort\":0,"
                // Every listed game has its pictures (GameUiData); the stand-in has none to serve.
                + "\"chooser_image\":\"" + getHttpBase() + "/images/placeholder_chooser.png\","
                + "\"conversation_image\":\"" + getHttpBase() + "/images/placeholder_conversation.png\","
                // Its one custom leaderboard: the players' XP in the game (Games.ranking).
                + "\"leaderboards\":[{\"id\":\"xp\",\"titleTLTL\":\"Experience\"}]},"
                + "\"locale\":{\"title\":\"Placeholder\",\"settings\":[]}}";
        // A rated game on the same bundle: no boards, so the app shows its players' Elo (Pools).
        String rated = game.replace("\"id\":\"placeholder\"", "\"id\":\"rated\"").replace("\"sort\":0", "\"sort\":1")
                .replaceAll(",\"leaderboards\":\\[[^]]*]", "").replace("\"title\":\"Placeholder\"", "\"title\":\"Rated\"");
        Files.write(httpRoot.resolve("gamelist.json"), ("{\"gamelist\":[" + game + "," + rated + "]}").getBytes(StandardCharsets.UTF_8));
        Files.write(httpRoot.resolve("catalog.json"), "{\"catalog\":[]}".getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(httpRoot.resolve("games"));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(httpRoot.resolve("games/" + PLACEHOLDER_REVISION + ".zip")))) {
            zip.putNextEntry(new ZipEntry("dictionary.json"));
            // The game's texts by language; "{0}" is a player's name.
            zip.write("{\"en\":{\"wins\":\"{0} wins!\"}}".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("game/main.js"));
            zip.write("// stand-in placeholder: no game logic\n".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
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

    /** Sends a message to a user now if connected, else keeps it for the user's next hello. */
    public void deliver(UUID to, BaseMessage message) {
        ClientConnection c = state.online.get(to);
        if (c != null) {
            try {
                c.send(message);
                return;
            } catch (IOException e) {
                c.close();
            }
        }
        synchronized (state.pending) {
            state.pending.computeIfAbsent(to, k -> new ArrayList<>()).add(message);
        }
    }

    /**
     * The operator's notice to every client connected now (maintenance, a warning, the server's
     * time ...), as the app's own message class; not kept for later.
     */
    public void notice(BaseMessage message) {
        for (ClientConnection c : state.online.values()) {
            try {
                c.send(message);
            } catch (IOException e) {
                c.close();
            }
        }
    }

    /** The operator sets a user's coin balance; the user is told at once or at the next hello. */
    public void setCoins(UUID user, long coins) {
        state.user(user).coins = coins;
        deliver(user, Shop.balance(state.user(user)));
    }

    /** Sends what was kept for this user while offline. */
    void deliverPending(ClientConnection c) throws IOException {
        List<BaseMessage> waiting;
        synchronized (state.pending) {
            waiting = state.pending.remove(c.user.id);
        }
        if (waiting != null)
            for (BaseMessage m : waiting)
                c.send(m);
    }

    /**
     * Tells everyone online who has this user's conversation open (WatchedProfileMessage) the
     * user's status (PresencePacket.since = NetworkUtils.Status ordinal). Presence is not kept for
     * later.
     */
    public void presence(ServerState.User user) {
        for (ClientConnection c : state.online.values()) {
            if (c.user != null && c.user != user && c.user.watching.contains(user.id)) {
                PresencePacket p = new PresencePacket();
                p.setWho(Requests.versionId(user.id));
                p.setSince(user.status);
                try {
                    c.send(p);
                } catch (IOException e) {
                    c.close();
                }
            }
        }
    }

    /** Sends KeepAliveAck to each logged-in client that has been sent nothing for 20 s. */
    private void keepAlive() {
        long now = System.currentTimeMillis();
        for (ClientConnection c : connections) {
            if (c.user != null && now - c.lastWrite >= KEEP_ALIVE_MS) {
                try {
                    c.send(new KeepAliveAck());
                } catch (IOException e) {
                    c.close();
                }
            }
        }
    }

    /** GET (or HEAD) of a file under the HTTP root, POST of an upload; anything else is 404. */
    private void serveFile(HttpExchange exchange) throws IOException {
        Path file = httpRoot.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if ((head || "GET".equals(exchange.getRequestMethod())) && file.startsWith(httpRoot) && Files.isRegularFile(file)) {
            // The shop catalogue is what ServerState.catalog holds now.
            byte[] body = file.equals(httpRoot.resolve("catalog.json"))
                    ? ("{\"catalog\":[" + String.join(",", state.catalog) + "]}").getBytes(StandardCharsets.UTF_8)
                    : Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type",
                    file.toString().endsWith(".json") ? "application/json" : "application/octet-stream");
            exchange.getResponseHeaders().set("ETag", "\"" + Integer.toHexString(java.util.Arrays.hashCode(body)) + "\"");
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            // "Range: bytes=N-" (DownloadWorker resuming): the rest from N, or 416 past the end.
            String range = exchange.getRequestHeaders().getFirst("Range");
            boolean ranged = !head && range != null && range.matches("bytes=\\d+-");
            int from = 0;
            if (ranged) {
                ranges.add(exchange.getRequestURI().getPath() + " " + range);
                from = Integer.parseInt(range.substring(6, range.length() - 1));
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            Integer drop = head ? null : dropNextDownload.remove(exchange.getRequestURI().getPath());
            if (head) {
                // DownloadWorker asks for the size first; a HEAD answer carries no body.
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                exchange.sendResponseHeaders(200, -1);
            } else if (from >= body.length && from > 0) {
                exchange.sendResponseHeaders(416, -1);
            } else if (drop != null) {
                exchange.sendResponseHeaders(ranged ? 206 : 200, 0);
                OutputStream os = exchange.getResponseBody();
                os.write(body, from, Math.min(drop, body.length - from));
                os.flush();
                log("http GET " + exchange.getRequestURI() + " dropped after " + drop + " bytes");
                throw new IOException("line dropped");
            } else {
                exchange.sendResponseHeaders(ranged ? 206 : 200, body.length - from);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body, from, body.length - from);
                }
            }
        } else if ("POST".equals(exchange.getRequestMethod()) && file.startsWith(httpRoot)
                && (!file.getFileName().toString().equals("upload")
                    || state.uploadTokens.contains(exchange.getRequestHeaders().getFirst("X-Auth-Token")))) {
            // An upload is kept under a new token, served back by GET: "X/upload" (the profile
            // picture, with an auth token the server gave) as "X/<token>", anything else (logs,
            // user reports) as "<path>/<token>".
            String token = java.util.UUID.randomUUID().toString().replace("-", "");
            Path folder = file.getFileName().toString().equals("upload") ? file.getParent() : file;
            Files.createDirectories(folder);
            try (InputStream is = exchange.getRequestBody()) {
                Files.write(folder.resolve(token), is.readAllBytes());
            }
            byte[] body = ("{\"token\":\"" + token + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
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
