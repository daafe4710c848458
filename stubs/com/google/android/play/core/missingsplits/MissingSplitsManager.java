// Stand-in for Play Core (Play Store host): detects an install that lacks required split APKs.
package com.google.android.play.core.missingsplits;

public interface MissingSplitsManager {
    /** True when required splits are missing; the app then disables itself and must not start. */
    boolean disableAppIfMissingRequiredSplits();
}
