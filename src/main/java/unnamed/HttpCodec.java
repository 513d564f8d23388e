/*
 * Contract for one HTTP exchange, split into request-side steps (headers, body sink, flush,
 * finish) and response-side steps (headers, body), plus cancel.
 */
package unnamed;

import java.io.IOException;

public interface HttpCodec {

  RequestSink createRequestBody(HttpRequest request, long contentLength);
  void writeRequestHeaders(HttpRequest request) throws IOException;
  void finishRequest() throws IOException;
  void flushRequest() throws IOException;
  HttpResponse.Builder readResponseHeaders(boolean expectContinue) throws IOException;
  HttpResponseBody openResponseBody(HttpResponse response) throws IOException;
  void cancel();
}
