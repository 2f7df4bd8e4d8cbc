/*
 * Stand-in for Fabric's Kit (io.fabric.sdk.android, not served by any registry here): the type of
 * the kits handed to Fabric.with. It holds nothing and reports nothing.
 */
package io.fabric.sdk.android;

public abstract class Kit<Result> {
}
