package unnamed;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import android.util.Base64;

/**
 * A small HTTP server on the loopback address (the game inspector's): plain GET handlers chosen by
 * a path pattern, and WebSocket endpoints. setPort starts listening; handlers added later are used
 * from then on.
 */
public class HttpServer {

    public interface WebSocketHandler {
        void onConnect(WebSocketConnection connection, HttpRequest request);
    }

    private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    /**
     * Each element pairs a compiled Pattern at index 0 with its HttpHandler at index 1. The order
     * in which they are added decides which of several matching patterns wins.
     */
    private final CopyOnWriteArrayList<Object[]> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, WebSocketHandler> webSocketHandlers = new HashMap<>();
    private ServerSocket serverSocket;

    public void setPort(int port) {
        try {
            // Backlog 8. On failure the error is logged and no accept thread starts.
            serverSocket = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            AppLogger.INSTANCE.logThrowable(e);
            return;
        }
        Thread acceptThread = new Thread(this::acceptLoop, "HttpServer:" + port);
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public void addHandler(String pathPattern, HttpHandler handler) {
        handlers.add(new Object[]{Pattern.compile(pathPattern), handler});
    }

    public synchronized void addWebSocketHandler(String path, WebSocketHandler handler) {
        webSocketHandlers.put(path, handler);
    }

    private void acceptLoop() {
        while (true) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                // Any accept failure ends the loop, and no further connections are taken.
                return;
            }
            Thread connectionThread = new Thread(() -> serve(socket), "HttpServer connection");
            connectionThread.setDaemon(true);
            connectionThread.start();
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null) {
                socket.close();
                return;
            }
            String[] parts = requestLine.split(" ");
            Map<String, String> headers = new HashMap<>();
            String line;
            // Headers end at the first empty line or at end of stream. Names are trimmed and
            // lower-cased, so getHeader matches any case. A repeated name keeps its last value,
            // and lines without a colon after the first character are dropped.
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            // A request line without a target, such as "GET", is served as "/". The query is cut
            // off, so "/a?x=1" looks up "/a".
            String target = parts.length > 1 ? parts[1] : "/";
            int query = target.indexOf('?');
            String path = query >= 0 ? target.substring(0, query) : target;
            HttpRequest request = new HttpRequest(parts[0], path, headers);

            WebSocketHandler webSocketHandler;
            synchronized (this) {
                webSocketHandler = webSocketHandlers.get(path);
            }
            String key = request.getHeader("sec-websocket-key");
            // A registered path alone is not enough: without Sec-WebSocket-Key and Upgrade:
            // websocket, the request falls through to the plain handlers.
            if (webSocketHandler != null && key != null && "websocket".equalsIgnoreCase(request.getHeader("upgrade"))) {
                // The accept value is Base64 of the SHA-1 of the client key followed by the fixed
                // GUID, as the WebSocket handshake requires.
                byte[] digest = MessageDigest.getInstance("SHA-1").digest((key + WEBSOCKET_GUID).getBytes(StandardCharsets.US_ASCII));
                String accept = Base64.encodeToString(digest, Base64.NO_WRAP);
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                        + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                WebSocketConnection connection = new WebSocketConnection(socket);
                // onConnect runs before readLoop, so the handler holds the connection before any
                // frame arrives. readLoop reuses the same buffered stream, so bytes already
                // buffered after the headers are not lost.
                webSocketHandler.onConnect(connection, request);
                connection.readLoop(in);
                return;
            }

            for (Object[] entry : handlers) {
                // matches() needs the whole path to fit the pattern, not just a part of it.
                if (((Pattern) entry[0]).matcher(path).matches()) {
                    HttpResponse response = new HttpResponse();
                    ((HttpHandler) entry[1]).handle(request, response);
                    response.send(out);
                    socket.close();
                    return;
                }
            }
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            socket.close();
        } catch (Exception e) {
            AppLogger.INSTANCE.logThrowable(e);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Reads one byte at a time up to the newline and drops a trailing carriage return. Each byte
     * becomes one char, so bytes are not decoded as UTF-8. It returns null only when the stream
     * ends before any byte, and a last line without a newline is still returned.
     */
    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                int length = sb.length();
                if (length > 0 && sb.charAt(length - 1) == '\r') {
                    sb.setLength(length - 1);
                }
                return sb.toString();
            }
            sb.append((char) c);
        }
        return sb.length() > 0 ? sb.toString() : null;
    }
}
