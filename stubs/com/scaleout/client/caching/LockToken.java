// Stand-in for the grid client (in-memory, for running the processor without a grid server).
package com.scaleout.client.caching;

/** Opaque token identifying one lock acquisition (compared by identity). */
public class LockToken {
}
