package com.teltatec.signalssdk.root;

import android.os.Build;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Probes the device for signs of root. Every probe answers false when it cannot tell, and none
 * throws; the native probes answer false unless the native checker library is loaded.
 */
public class RootDetector {

    /**
     * Directories where root binaries are usually placed.
     */
    private static final String[] BINARY_PATHS = {
            "/sbin/",
            "/system/bin/",
            "/system/xbin/",
            "/data/local/xbin/",
            "/data/local/bin/",
            "/system/sd/xbin/",
            "/system/bin/failsafe/",
            "/data/local/",
            "/su/bin/"
    };

    /**
     * System paths that are mounted read-only on a device that is not rooted.
     */
    private static final List<String> SYSTEM_PATHS = Arrays.asList(
            "/system",
            "/system/bin",
            "/system/sbin",
            "/system/xbin",
            "/vendor/bin",
            "/sbin",
            "/etc");

    public RootDetector() {
    }

    /**
     * @return whether the build is signed with test keys
     */
    public boolean hasTestKeys() {
        final String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    public boolean hasSuBinary() {
        return hasBinary("su");
    }

    public boolean hasMagiskBinary() {
        return hasBinary("magisk");
    }

    public boolean hasBusyBoxBinary() {
        return hasBinary("busybox");
    }

    /**
     * @return whether getprop reports a debuggable or non-secure build
     */
    public boolean hasDangerousProps() {
        for (String line : runCommand("getprop")) {
            if (line.contains("[ro.debuggable]") && line.endsWith("[1]")
                    || line.contains("[ro.secure]") && line.endsWith("[0]")) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether a system path is mounted read-write
     */
    public boolean hasRwPaths() {
        try {
            // each line of /proc/mounts: device, mount point, type, options, dump, pass
            for (String line : readLines(new FileInputStream("/proc/mounts"))) {
                final String[] fields = line.split(" ");
                if (fields.length > 3 && SYSTEM_PATHS.contains(fields[1])
                        && Arrays.asList(fields[3].split(",")).contains("rw")) {
                    return true;
                }
            }
        } catch (Exception e) {
            // unreadable mounts count as not found
        }
        return false;
    }

    /**
     * @return whether "which su" finds an su command
     */
    public boolean hasSuExists() {
        return !runCommand("which", "su").isEmpty();
    }

    /**
     * @return whether the native checker library answers a call
     */
    public boolean hasNativeLibraryReadAccess() {
        try {
            final RootBeerNative rootBeerNative = new RootBeerNative();
            if (rootBeerNative.isLoaded()) {
                rootBeerNative.setLogDebugMessages(false);
                return true;
            }
        } catch (LinkageError e) {
            // the library cannot be read or called
        }
        return false;
    }

    public boolean canLoadNativeLibrary() {
        try {
            return new RootBeerNative().isLoaded();
        } catch (LinkageError e) {
            return false;
        }
    }

    /**
     * @return whether the native checker finds su on one of the usual paths
     */
    public boolean hasRootNative() {
        try {
            final RootBeerNative rootBeerNative = new RootBeerNative();
            if (rootBeerNative.isLoaded()) {
                final Object[] paths = new Object[BINARY_PATHS.length];
                for (int i = 0; i < BINARY_PATHS.length; i++) {
                    paths[i] = BINARY_PATHS[i] + "su";
                }
                return rootBeerNative.checkForRoot(paths) > 0;
            }
        } catch (LinkageError e) {
            // the library cannot be called
        }
        return false;
    }

    /**
     * @return whether the native checker finds the magisk socket
     */
    public boolean hasMagiskNative() {
        try {
            final RootBeerNative rootBeerNative = new RootBeerNative();
            if (rootBeerNative.isLoaded()) {
                return rootBeerNative.checkForMagiskUDS() > 0;
            }
        } catch (LinkageError e) {
            // the library cannot be called
        }
        return false;
    }

    private static boolean hasBinary(@NonNull String name) {
        for (String path : BINARY_PATHS) {
            if (new File(path, name).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs a command and returns its output lines; a command that cannot run gives no lines.
     */
    @NonNull
    private static List<String> runCommand(@NonNull String... command) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            return readLines(process.getInputStream());
        } catch (Exception e) {
            return new ArrayList<>();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    @NonNull
    private static List<String> readLines(@NonNull InputStream in) throws IOException {
        final List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }
}
