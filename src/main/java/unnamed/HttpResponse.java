/*
 * Buffers the body in memory so its byte length is known. send then writes a fixed 200 status, the
 * content type, Content-Length and Connection: close, followed by the body.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The response a handler fills in; HttpServer sends it (status 200) once the handler returns.
 */
public class HttpResponse {
    private String contentType = "text/plain";
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void write(String text) {
        // Encoded as UTF-8, so Content-Length counts bytes, not characters.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        body.write(bytes, 0, bytes.length);
    }

    void send(OutputStream out) throws IOException {
        String head = "HTTP/1.1 200 OK\r\nContent-Type: " + contentType + "\r\nContent-Length: " + body.size()
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        body.writeTo(out);
        out.flush();
    }
}
