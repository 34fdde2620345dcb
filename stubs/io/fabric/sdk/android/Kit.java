package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's kit: one SDK started by Fabric.with.
 */
public abstract class Kit {
}
