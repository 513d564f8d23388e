package unnamed;

import java.util.Map;

/**
 * An HTTP request received by HttpServer: method, path (without the query) and headers (names in
 * lower case).
 */
public class HttpRequest {
    private final String method;
    private final String path;
    private final Map<String, String> headers;

    public HttpRequest(String method, String path, Map<String, String> headers) {
        this.method = method;
        this.path = path;
        this.headers = headers;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public String getHeader(String name) {
        return headers.get(name.toLowerCase());
    }
}
