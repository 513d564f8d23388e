package unnamed;

/**
 * Answers the HTTP requests whose path matches the pattern it was added with.
 */
public interface HttpHandler {
    void handle(HttpRequest request, HttpResponse response);
}
