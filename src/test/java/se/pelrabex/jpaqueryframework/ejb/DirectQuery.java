/*
 * Runs QueryBean in this JVM for resource providers built from test-only packages, without going
 * over HTTP. list first makes the example server start and seed the database, lazily builds one
 * shared EntityManagerFactory on that database, turns the query string into parameters, and
 * answers the UriInfo, SecurityContext and request lookups with reflective stubs.
 */
package se.pelrabex.jpaqueryframework.ejb;

import example.ExampleServer;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls QueryBean in the test JVM, as an admin without access control, for resources that only
 * the tests declare. The example server must have seeded the database first.
 */
final class DirectQuery {
    /**
     * Built on the first list call and reused after; list is synchronized so two callers cannot
     * both build it.
     */
    private static EntityManagerFactory emf;

    private DirectQuery() {
    }

    static synchronized Response list(ApiResourceProvider provider, String path, String query) throws Exception {
        // Called for its side effect: it starts the example server, which creates and seeds the
        // database this factory then connects to.
        ExampleApi.get("authors");
        if (emf == null) {
            var settings = new HashMap<>(ExampleServer.databaseSettings());
            // With action none this second factory runs no schema generation on the database the
            // server has already filled.
            settings.put("jakarta.persistence.schema-generation.database.action", "none");
            emf = Persistence.createEntityManagerFactory("example", settings);
        }
        var parameters = new MultivaluedHashMap<String, String>();
        // An empty query gives no parameters; each other pair must hold an =, since the value is
        // read from index 1 of the split.
        for (String pair : query.isEmpty() ? new String[0] : query.split("&")) {
            parameters.add(pair.split("=")[0], pair.split("=")[1]);
        }
        // Only getQueryParameters and getRequestUri answer; any other UriInfo method returns null.
        var uriInfo = stub(UriInfo.class, Map.of("getQueryParameters", parameters, "getRequestUri", URI.create(path)));
        var em = emf.createEntityManager();
        try {
            // isUserInRole answers true for every role, so QueryBean runs as an unrestricted
            // admin.
            return new QueryBean(em, provider).getResources(path, null, null, null, null,
                    parameters.getFirst("sortBy"), null, "", uriInfo, stub(SecurityContext.class, Map.of("isUserInRole", true)),
                    stub(HttpServletRequest.class, Map.of()));
        } finally {
            // Each call opens and closes its own EntityManager, so no managed entities outlive the
            // response.
            em.close();
        }
    }

    /**
     * The proxy returns the answer mapped to the called method's name, or null for any other
     * method, which throws when the return type is primitive.
     */
    private static <T> T stub(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, arguments) -> answers.get(method.getName())));
    }
}
