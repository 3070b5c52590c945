/*
 * Declares one public string constant, "MAX", under the name NUMBER_MAX.
 */
package se.pelrabex.jpaqueryframework.ejb;

public interface Restrictions {

	public static final String NUMBER_MAX = "MAX";
	
}
