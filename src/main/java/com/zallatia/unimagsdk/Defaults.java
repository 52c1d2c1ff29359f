/*
 * Exposes one integer default, set to zero when the class loads.
 */
package com.zallatia.unimagsdk;

public class Defaults {
	public static final int DEFAULT_VALUE = computeDefault();

	private static int computeDefault() {
		return 0;
	}
}
