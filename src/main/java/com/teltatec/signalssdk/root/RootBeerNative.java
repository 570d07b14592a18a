package com.teltatec.signalssdk.root;

import com.teltatec.signalssdk.util.Logger;

@SuppressWarnings("WeakerAccess")
public class RootBeerNative {
    /**
     * this variable is set by the static initializer to confirm if the native library was loaded
     */
    private static boolean loaded = false;

    static {
        /* try loading the native library */
        try {
            // If the library is missing, the error is caught and only logged, so loading this
            // class never fails; loaded stays false.
            System.loadLibrary("tool-checker");
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            Logger.warn("Failed to load native library", e);
        }
    }

    /**
     * indicates whether or not this class was loaded to avoid calling
     * native code when we know the native library was not loaded
     *
     * @return whether or not the native library was loaded
     */
    boolean isLoaded() {
        // Callers should check this before any native method, because calling one without the
        // library throws UnsatisfiedLinkError.
        return loaded;
    }

    /**
     * iterates over a given list of binary paths and checks if each binary is present.
     *
     * @param paths the paths to check for the existence of an associated binary
     * @return the number of binaries found across the given list of paths
     */
    public native int checkForRoot(Object[] paths);

    /**
     * checks if the magisk unix domain socket is available
     */
    public native int checkForMagiskUDS();

    /**
     * calling this will enable/disable debug messages from native code
     *
     * @param enable flag to enable/disable debug messages
     */
    public native int setLogDebugMessages(boolean enable);
}
