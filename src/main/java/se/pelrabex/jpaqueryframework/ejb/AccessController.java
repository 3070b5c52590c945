/*
 * Supplies a user id and whether access is at admin level.
 */
package se.pelrabex.jpaqueryframework.ejb;

public interface AccessController {

    String getUserId();

    boolean isAdminAccess();
}
