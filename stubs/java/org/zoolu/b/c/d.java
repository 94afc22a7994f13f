/*
 * Stand-in for the SIP stack the app was built with (org.zoolu.*): listens to a call.
 */
package org.zoolu.b.c;

public interface d {
}
