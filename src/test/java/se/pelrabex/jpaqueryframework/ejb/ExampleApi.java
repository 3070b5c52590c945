/*
 * Starts the example server once per JVM on a free loopback port and sends GET requests to it,
 * returning the status and JSON body as a Reply. get sends admin reader headers, while as lets a
 * test send its own header pairs through Caller.
 */
package se.pelrabex.jpaqueryframework.ejb;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import example.ExampleServer;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the example server once for all tests, on a free loopback port, and calls it over HTTP.
 */
final class ExampleApi {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Zero until the server has been started; port() both picks the port and starts the server on
     * first use.
     */
    private static int port;

    record Reply(int status, JsonNode body) {
        JsonNode rows() {
            // The results array of a list response; a single-resource body has no such field, so
            // this gives null there.
            return body.get("results");
        }

        static List<String> fieldNames(JsonNode row) {
            List<String> names = new ArrayList<>();
            row.fieldNames().forEachRemaining(names::add);
            return names;
        }

        List<String> column(String name) {
            List<String> values = new ArrayList<>();
            // path gives a missing node for an absent field, whose text is empty, so rows without
            // the field still add an entry.
            rows().forEach(row -> values.add(row.path(name).asText()));
            return values;
        }
    }

    private ExampleApi() {
    }

    private static synchronized int port() throws Exception {
        if (port == 0) {
            // Binding port 0 lets the system pick a free port; the socket is closed before the
            // server binds it.
            try (var socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            ExampleServer.start(port);
        }
        return port;
    }

    /** As an admin reader. */
    static Reply get(String pathAndQuery) throws Exception {
        return as("X-User", "root", "X-Roles", "reader,admin,editor").get(pathAndQuery);
    }

    /** Header names and values, in pairs. */
    static Caller as(String... headers) {
        return new Caller(headers);
    }

    record Caller(String... headers) {
        Reply get(String pathAndQuery) throws Exception {
            // Only spaces are encoded, since URI.create rejects them; tests encode other
            // characters themselves, such as %5C.
            var request = HttpRequest.newBuilder(URI.create("http://localhost:" + port() + "/" + pathAndQuery.replace(" ", "%20")));
            if (headers.length > 0) {
                // The builder rejects an empty or odd-length header list, so an empty call sends
                // no headers at all.
                request.headers(headers);
            }
            var response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
            var body = response.body();
            // A body that does not start with { is wrapped as a text node, so get("message") on it
            // gives null instead of a parse error.
            return new Reply(response.statusCode(), body.startsWith("{") ? JSON.readTree(body) : JSON.getNodeFactory().textNode(body));
        }
    }
}
