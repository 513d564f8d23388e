package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import plato.lib.common.POOPInput;
import unnamed.BaseMessage;
import unnamed.PoopOutput;

/**
 * One client's socket, served on its own thread: the hello first, then requests until the socket
 * ends or a request of a type the stand-in cannot read arrives (no outer framing, so it cannot be
 * skipped). Messages go out through the app's own classes and PoopOutput, one at a time.
 */
public class ClientConnection extends Thread {

    final StandInServer server;
    private final Socket socket;
    private PoopOutput out;
    /** When the last message was written; the server's keep-alive looks at it. */
    volatile long lastWrite = System.currentTimeMillis();
    /** Set by the hello. */
    volatile ServerState.User user;

    ClientConnection(StandInServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
        setName("standin-client-" + socket.getPort());
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            POOPInput in = new POOPInput(new BufferedInputStream(socket.getInputStream()));
            synchronized (this) {
                out = new PoopOutput(new BufferedOutputStream(socket.getOutputStream()));
            }
            int type = in.readTag();
            if (type != 0) {
                log("first message is type " + type + ", not the hello (0); closing");
                return;
            }
            Requests.hello(this, in);
            while (!socket.isClosed()) {
                type = in.readTag();
                Requests.Handler handler = server.requests.get(type);
                if (handler == null) {
                    log("request type " + type + " is not handled; it cannot be skipped, closing");
                    return;
                }
                handler.handle(this, in);
            }
        } catch (EOFException e) {
            log("client closed the connection");
        } catch (IOException e) {
            if (!socket.isClosed())
                log("connection ended: " + e);
        } finally {
            close();
        }
    }

    /** Writes one message and flushes it. */
    public synchronized void send(BaseMessage message) throws IOException {
        out.write(message);
        out.flush();
        lastWrite = System.currentTimeMillis();
    }

    /** Answers a SequencedRequest request: the reply carries its timestamp as sequenceId. */
    public void reply(long timestamp, BaseMessage reply) throws IOException {
        reply.setSequenceId(timestamp);
        send(reply);
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        if (user != null && server.state.online.remove(user.id, this)) {
            // Offline is ordinal 0 of NetworkUtils.Status. Following a room or group lasts only
            // while connected: the app follows again when it is back.
            user.status = 0;
            List<ServerState.Room> left = new ArrayList<>();
            synchronized (server.state) {
                server.state.rooms.values().forEach(r -> { if (r.members.remove(user.id)) left.add(r); });
                server.state.groups.values().forEach(g -> g.followers.remove(user.id));
            }
            left.forEach(r -> {
                Groups.count(server.state, r);
                Groups.membersChanged(server, r, user, false);
            });
            server.presence(user);
        }
        server.connections.remove(this);
    }

    void log(String text) {
        server.log((user != null ? user.id + " " : "") + "[" + socket.getPort() + "] " + text);
    }
}
