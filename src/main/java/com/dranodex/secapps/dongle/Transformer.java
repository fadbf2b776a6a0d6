/*
 * Turns a numeric code and its data object into an integer result.
 */
package com.dranodex.secapps.dongle;

public abstract interface Transformer {
	int transform(int pCode, Object pData);
}
