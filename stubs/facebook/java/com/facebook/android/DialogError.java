/*
 * A plain stand-in for the Facebook client library's DialogError, reduced to what
 * share/FacebookUtil uses.
 */
package com.facebook.android;

public class DialogError extends Throwable {
}
