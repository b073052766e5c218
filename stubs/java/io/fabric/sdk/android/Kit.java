/*
 * Stand-in for Fabric (io.fabric.sdk.android), written for this project: the crash-reporting
 * service is not used here. A kit that Fabric.with(...) accepts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
