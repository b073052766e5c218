/*
 * Stand-in for Crashlytics (com.crashlytics.android), written for this project: crash reporting
 * is not used here; a no-op kit for Fabric.with(...).
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Reports nothing, unlike Crashlytics.
 */
public class Crashlytics extends Kit {
}
