/*
 * Stand-in for a sign-in service: it trusts the caller's headers. Grizzly's servlet request does
 * not implement isUserInRole, so this filter sets the request's SecurityContext itself.
 */
package example;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.SecurityContext;

import java.security.Principal;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * X-User names the caller, X-Roles and X-Groups are comma-separated. The groups go to the session
 * attribute "user.groups", where the library reads them.
 */
public class SignInFilter implements ContainerRequestFilter {

    @Context
    private HttpServletRequest request;

    @Override
    public void filter(ContainerRequestContext context) {
        String user = context.getHeaderString("X-User");
        String roleHeader = context.getHeaderString("X-Roles");
        Set<String> roles = roleHeader == null ? Set.of()
                : Arrays.stream(roleHeader.split(",")).map(String::trim).collect(Collectors.toSet());
        String groups = context.getHeaderString("X-Groups");
        request.getSession(true).setAttribute("user.groups", groups == null ? "" : groups);
        context.setSecurityContext(new SecurityContext() {
            @Override
            public Principal getUserPrincipal() {
                return user == null ? null : () -> user;
            }

            @Override
            public boolean isUserInRole(String role) {
                return roles.contains(role);
            }

            @Override
            public boolean isSecure() {
                return false;
            }

            @Override
            public String getAuthenticationScheme() {
                return "HEADER";
            }
        });
    }
}
