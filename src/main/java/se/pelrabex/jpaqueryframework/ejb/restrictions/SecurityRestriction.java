/*
 * Marker type shared by every restriction record here; it declares no methods.
 */
package se.pelrabex.jpaqueryframework.ejb.restrictions;

public interface SecurityRestriction {

}
