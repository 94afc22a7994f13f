/*
 * Stand-in for the SIP stack the app was built with (org.zoolu.*): a call, as its listeners see
 * it; f is the call this client places.
 */
package org.zoolu.b.c;

public abstract class a {
}
