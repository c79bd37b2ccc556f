// Stand-in for the Fabric SDK (io.fabric.sdk.android, not served here); it only records what it is given.
package io.fabric.sdk.android;

/**
 * The type Fabric.with accepts; a kit describes itself through toString.
 */
public abstract class Kit {
}
