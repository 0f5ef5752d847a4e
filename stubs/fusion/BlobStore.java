package fusion;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * A stand-in for Fusion's blob store, which can't be had here: serves PUT, GET, HEAD and DELETE of
 * /api/blobs/{id} on a loopback port and keeps the blobs in memory.
 */
public class BlobStore {

    private record Blob(byte[] body, String contentType, String user, String eTag, String lastModified) {
    }

    private static final String PREFIX = "/api/blobs/";

    private final Map<String, Blob> blobs = new ConcurrentHashMap<>();
    private final AtomicLong versions = new AtomicLong();
    private final String authorization;
    private final HttpServer server;

    /**
     * Port 0 takes a free one; with a null user every request is let in.
     */
    public BlobStore(int port, String user, String password) throws IOException {
        authorization = user == null ? null : "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = ServerBootstrap.bootstrap()
                .setLocalAddress(InetAddress.getLoopbackAddress())
                .setListenerPort(port)
                .registerHandler(PREFIX + "*", this::handle)
                .create();
        server.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() {
        server.shutdown(1, TimeUnit.SECONDS);
    }

    private void handle(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
        if (authorization != null && !authorization.equals(header(request, "Authorization", null))) {
            response.setStatusCode(401);
            return;
        }
        String id = URI.create(request.getRequestLine().getUri()).getPath().substring(PREFIX.length());
        Blob blob = blobs.get(id);
        switch (request.getRequestLine().getMethod()) {
            case "PUT" -> {
                String ifMatch = header(request, "If-Match", null);
                if (ifMatch != null && (blob == null || !blob.eTag().equals(ifMatch))) {
                    response.setStatusCode(412);
                    return;
                }
                byte[] body = EntityUtils.toByteArray(((HttpEntityEnclosingRequest) request).getEntity());
                blobs.put(id, new Blob(body, header(request, "Content-Type", null), header(request, "fusion-blob-user", ""),
                        "\"" + versions.incrementAndGet() + "\"",
                        DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC))));
            }
            case "GET", "HEAD" -> {
                if (blob == null) {
                    response.setStatusCode(404);
                    return;
                }
                response.addHeader("fusion-blob-path", id);
                response.addHeader("fusion-blob-user", blob.user());
                response.addHeader("ETag", blob.eTag());
                response.addHeader("Last-Modified", blob.lastModified());
                // The server sends no body for HEAD, but keeps the entity's Content-Type and length.
                ByteArrayEntity entity = new ByteArrayEntity(blob.body());
                entity.setContentType(blob.contentType());
                response.setEntity(entity);
            }
            case "DELETE" -> response.setStatusCode(blobs.remove(id) == null ? 404 : 204);
            default -> response.setStatusCode(405);
        }
    }

    private static String header(HttpRequest request, String name, String absent) {
        return request.containsHeader(name) ? request.getFirstHeader(name).getValue() : absent;
    }

    /**
     * Arguments: [port [user password]]; serves until stopped.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8764;
        BlobStore store = new BlobStore(port, args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        System.out.println("Blob store stand-in serving http://localhost:" + store.getPort() + PREFIX);
        store.server.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
    }
}
