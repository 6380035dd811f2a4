/*
 * A plain stand-in for the Facebook client library's FacebookError, reduced to what
 * share/FacebookUtil uses.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
