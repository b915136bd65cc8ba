/*
 * Keeps one fixed version string as a package-private constant.
 */
package com.torlaria.platform.android;

class BasicCofig {
	static final String _VERSION = "3.411.0715";
}
