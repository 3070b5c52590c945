/*
 * Serves every JSON GET by opening an EntityManager for the request and wrapping it in a
 * QueryBean. The QueryBean gets the shared resource provider and an access controller read from
 * the request's SecurityContext. The number of path segments decides between the library's
 * single-resource query and its list query. The EntityManager is closed in finally on every path
 * out of the method, and a NoSuchElementException from the library becomes a 404 carrying the
 * exception's message.
 */
package example;

import jakarta.persistence.EntityManagerFactory;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

import java.util.Map;
import java.util.NoSuchElementException;

import se.pelrabex.jpaqueryframework.ejb.AccessController;
import se.pelrabex.jpaqueryframework.ejb.ApiResourceProvider;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.Projection;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;

/**
 * One GET for every resource path: a path that ends in an id gets a single resource, any other a
 * list.
 */
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class ApiEndpoint {
    /**
     * Shared by all requests; each call to get makes its own EntityManager from it.
     */
    private final EntityManagerFactory emf;
    private final ApiResourceProvider provider;

    public ApiEndpoint(EntityManagerFactory emf, ApiResourceProvider provider) {
        this.emf = emf;
        this.provider = provider;
    }

    @GET
    @Path("{path: .+}")
    public Response get(@PathParam("path") String path,
                        @BeanParam ResourceListParameters list,
                        @BeanParam AttributeSelectionParameters selection,
                        @Context UriInfo uriInfo,
                        @Context SecurityContext securityContext,
                        @Context HttpServletRequest request) {
        // Belongs to this request only; the finally block closes it also when the query throws.
        var em = emf.createEntityManager();
        try {
            var queryBean = new QueryBean(em, provider, accessControllerFor(securityContext));
            // An absent projection or fields selection is passed on as null.
            String projection = selection.getProjection().map(Projection::name).orElse(null);
            String fields = selection.getFields().orElse(null);
            // Segments alternate resource name and id, so an even count means the path ends in an
            // id. "authors/1" splits into 2 parts and gets one author, while "authors" (1) and
            // "authors/1/books" (3) get lists. String.split drops trailing empty parts, so
            // "authors/" counts as 1.
            if (path.split("/").length % 2 == 0) {
                return queryBean.getSingleResource(path, projection, fields, uriInfo, securityContext, request);
            }
            return queryBean.getResources(path, projection, fields, list.getStartAt(), list.getMaxResults(),
                    list.getSortBy(), list.getAscending(), list.getFilter(), list.getFilterFields(),
                    uriInfo, securityContext, request);
        } catch (NoSuchElementException e) {
            // The library throws this for a resource name it does not know.
            return Response.status(Response.Status.NOT_FOUND).entity(Map.of("message", e.getMessage())).build();
        } finally {
            // Runs after either return or the 404 response is built, so the EntityManager never
            // outlives the request.
            em.close();
        }
    }

    /**
     * Adapts the JAX-RS SecurityContext to the library's AccessController; both methods read the
     * context each time they are called instead of copying its values now.
     */
    private static AccessController accessControllerFor(SecurityContext securityContext) {
        return new AccessController() {
            @Override
            public String getUserId() {
                // Null when no principal is set, as SignInFilter does for a request without
                // X-User.
                return securityContext.getUserPrincipal() == null ? null : securityContext.getUserPrincipal().getName();
            }

            @Override
            public boolean isAdminAccess() {
                // Admin access means the "admin" role and nothing else, e.g. X-Roles: admin
                // through SignInFilter.
                return securityContext.isUserInRole("admin");
            }
        };
    }
}
