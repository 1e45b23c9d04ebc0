package com.solrinix.solumea;

/**
 * Build-time configuration for the native incoming-call surface.
 */
public final class CallConfig {

    /** Overlay direct-launch ON. */
    public static final boolean USE_OVERLAY_LAUNCH = true;

    /**
     * Holds constants only; the private constructor prevents instantiation.
     */
    private CallConfig() {}
}
