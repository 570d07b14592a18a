/*
 * Builds a flat key-to-value snapshot of the device and host app: build constants, OS version, an
 * optional salted hash of the Android ID, Java system properties, environment variables, global
 * and secure settings, configuration, package version, locale, time zone, clipboard presence and
 * root indicators. collect() creates one MetadataMap from the client config's block list and
 * passes it to each private helper, and each helper registers one ValueProvider per key. Whole
 * groups are skipped when isAllowed rejects the group name. Most sections sit in their own try
 * block, so a failure in one is logged and the sections after it still run.
 */
package com.teltatec.signalssdk.metadata;

import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.teltatec.signalssdk.EncryptionKeys;
import com.teltatec.signalssdk.collector.PointerManager;
import com.teltatec.signalssdk.collector.Utils;
import com.teltatec.signalssdk.root.RootDetector;
import com.teltatec.signalssdk.util.Logger;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Collects device information.
 */
public class DeviceInfoCollector {

    /**
     * Source of the client config, which supplies both the metadata block list and the flag that
     * decides whether the Android ID hash is sent.
     */
    @NonNull
    private final PointerManager pointerManager;

    /**
     * Used for the package manager, resources, the settings content resolver and the clipboard
     * service; the providers below capture it for reads made when they compute.
     */
    @NonNull
    private final Context context;

    /**
     * Stores both collaborators as given; nothing is read from them until collect() runs.
     */
    public DeviceInfoCollector(@NonNull final Context appContext, @NonNull final PointerManager pointerManager) {
        this.context = appContext;
        this.pointerManager = pointerManager;
    }

    /**
     * Throws NameNotFoundException to its caller instead of handling it; collect() logs it and
     * goes on to insert packageName and the locale keys.
     */
    private void addVersionDetails(@NonNull MetadataMap data) throws PackageManager.NameNotFoundException {
        if (!data.isAllowed("versionDetails")) {
            return;
        }

        // Flags 0 request no optional sections, which is enough for the version and install-time
        // fields; the four providers below share this one PackageInfo.
        final PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
        data.insert("appVersionName", new MetadataMap.ValueProvider<String>() {
            @Override
            public String compute() {
                return packageInfo.versionName;
            }
        });
        data.insert("appVersionCode", new MetadataMap.ValueProvider<Integer>() {
            @Override
            public Integer compute() {
                // Reads the int versionCode field; a long version code above Integer.MAX_VALUE
                // would not fit in this field.
                return packageInfo.versionCode;
            }
        });
        data.insert("lastUpdateTime", new MetadataMap.ValueProvider<Long>() {
            @Override
            public Long compute() {
                // Both time values are milliseconds since the epoch, as PackageInfo reports them.
                return packageInfo.lastUpdateTime;
            }
        });
        data.insert("firstInstallTime", new MetadataMap.ValueProvider<Long>() {
            @Override
            public Long compute() {
                return packageInfo.firstInstallTime;
            }
        });
    }

    /**
     * Groups eleven locale keys under one "localeDetails" gate; the two script keys are added only
     * on API 21 and later, so older devices report nine.
     */
    private void addLocaleDetails(@NonNull MetadataMap data) {
        if (!data.isAllowed("localeDetails")) {
            return;
        }

        final Locale locale;
        final int sdkInt = Build.VERSION.SDK_INT;
        // From API 24 the configuration holds an ordered locale list, and index 0 is the user's
        // top preference; older releases expose only the single locale field.
        if (sdkInt >= Build.VERSION_CODES.N) {
            locale = this.context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = this.context.getResources().getConfiguration().locale;
        }
        data.insert("localeCountry", new MetadataMap.ValueProvider<String>() {
            @Override
            public String compute() {
                return locale.getCountry();
            }
        });
        data.insert("localeDisplayCountry", new MetadataMap.ValueProvider<String>() {
            @Override
            public String compute() {
                return locale.getDisplayCountry();
            }
        });
        data.insert("localeDisplayLanguage", new MetadataMap.ValueProvider<String>() {
            @Override
            public String compute() {
                return locale.getDisplayLanguage();
            }
        });
        data.insert("localeDisplayName", new MetadataMap.ValueProvider<String>() {
            @Override
            public String compute() {
                return locale.getDisplayName();
            }
        });
        // Locale.getDisplayScript and getScript were added to the Android platform in API 21, so
        // the key is not registered at all below that level.
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            data.insert("localeDisplayScript", new MetadataMap.ValueProvider<String>() {
                @Override
                public String compute() {
                    return locale.getDisplayScript();
                }
            });
        }
        data.insert("localeDisplayVariant", new MetadataMap.ValueProvider<String>() {
            @Override
            public String compute() {
                return locale.getDisplayVariant();
            }
        });
        data.insert("localeISO3Country", new MetadataMap.ValueProvider<String>() {
            @Override
            public String compute() {
                // getISO3Country and getISO3Language throw MissingResourceException when no
                // three-letter code is known for the locale; collect() catches any exception that
                // escapes addLocaleDetails and logs it.
                return locale.getISO3Country();
            }
        });
        data.insert("localeLanguage", new MetadataMap.ValueProvider<String>() {
            @Override
            public String compute() {
                return locale.getLanguage();
            }
        });
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            data.insert("localeScript", new MetadataMap.ValueProvider<String>() {
                @Override
                public String compute() {
                    return locale.getScript();
                }
            });
        }
        data.insert("localeVariant", new MetadataMap.ValueProvider<String>() {
            @Override
            public String compute() {
                return locale.getVariant();
            }
        });
        data.insert("localeISO3Language", new MetadataMap.ValueProvider<String>() {
            @Override
            public String compute() {
                return locale.getISO3Language();
            }
        });
    }

    /**
     * Returns -1 for a null resolver or key, below API 17 where Settings.Global does not exist,
     * and when the setting is absent. A stored value of -1 therefore reads the same as a missing
     * one.
     */
    private int getGlobalSettingValue(ContentResolver contentResolver, String key) {
        if (key == null || contentResolver == null) {
            return -1;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                return Settings.Global.getInt(contentResolver, key);
            } catch (Settings.SettingNotFoundException e) {
                Logger.debug("getSafeValueFromGlobalSettings: Failed to get value for: " + key + ". error msg: " + e.getMessage());
            }
        }
        return -1;
    }

    /**
     * Same contract as getGlobalSettingValue but reads Settings.Secure, which exists on every API
     * level, so there is no version gate.
     */
    private int getSecureSettingValue(ContentResolver contentResolver, String key) {
        if (key == null || contentResolver == null) {
            return -1;
        }
        try {
            return Settings.Secure.getInt(contentResolver, key);
        } catch (Settings.SettingNotFoundException e) {
            Logger.debug("getSafeValueFromGlobalSettings: Failed to get value for: " + key + ". error msg: " + e.getMessage());
        }
        return -1;
    }

    /**
     * Hands the same map to AdvancedInfoCollector, so its keys live in the same result and are
     * subject to the same block list.
     */
    private void addAdvancedDetails(@NonNull MetadataMap data) {
        new AdvancedInfoCollector(context, data).runAll();
    }

    /**
     * Heuristic result with no context needed: true when either the build tags or any listed su
     * path matches. It is separate from the RootDetector checks added by addRootDetails.
     */
    private static boolean isDeviceRooted() {
        return hasTestKeys() || hasSuBinary();
    }

    private static boolean hasTestKeys() {
        final String tags = Build.TAGS;
        // Substring match on Build.TAGS; for example a tags value of "release-keys" gives false,
        // while "test-keys" gives true. A null TAGS gives false.
        return tags != null && tags.contains("test-keys");
    }

    /**
     * Checks each fixed path with File.exists and returns on the first hit, so the order only
     * affects how many paths are probed.
     */
    private static boolean hasSuBinary() {
        final String[] paths = {
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su",
                "/su/bin/su"
        };

        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    /**
     * Each RootDetector check becomes its own Boolean key under the one "rootTests" gate; a single
     * detector instance is shared by all eleven providers.
     */
    private void addRootDetails(@NonNull MetadataMap data) {
         if (!data.isAllowed("rootTests")) {
             return;
         }

         final RootDetector rootDetector = new RootDetector();

         data.insert("testKeys", new MetadataMap.ValueProvider<Boolean>() {
             @Override
             public Boolean compute() {
                 return rootDetector.hasTestKeys();
             }
         });
         data.insert("suBinary", new MetadataMap.ValueProvider<Boolean>() {
             @Override
             public Boolean compute() {
                 return rootDetector.hasSuBinary();
             }
         });
         data.insert("magiskBinary", new MetadataMap.ValueProvider<Boolean>() {
             @Override
             public Boolean compute() {
                 return rootDetector.hasMagiskBinary();
             }
         });
         data.insert("busyBoxBinary", new MetadataMap.ValueProvider<Boolean>() {
             @Override
             public Boolean compute() {
                 return rootDetector.hasBusyBoxBinary();
             }
         });
         data.insert("dangerousProps", new MetadataMap.ValueProvider<Boolean>() {
             @Override
             public Boolean compute() {
                 return rootDetector.hasDangerousProps();
             }
         });
         data.insert("rwPaths", new MetadataMap.ValueProvider<Boolean>() {
             @Override
             public Boolean compute() {
                 return rootDetector.hasRwPaths();
             }
         });
         data.insert("suExists", new MetadataMap.ValueProvider<Boolean>() {
             @Override
             public Boolean compute() {
                 return rootDetector.hasSuExists();
             }
         });
         data.insert("nativeLibraryReadAccess", new MetadataMap.ValueProvider<Boolean>() {
             @Override
             public Boolean compute() {
                 return rootDetector.hasNativeLibraryReadAccess();
             }
         });
         data.insert("canLoadNativeLibrary", new MetadataMap.ValueProvider<Boolean>() {
             @Override
             public Boolean compute() {
                 return rootDetector.canLoadNativeLibrary();
             }
         });
         data.insert("rootNative", new MetadataMap.ValueProvider<Boolean>() {
             @Override
             public Boolean compute() {
                 return rootDetector.hasRootNative();
             }
         });
         data.insert("magiskNative", new MetadataMap.ValueProvider<Boolean>() {
             @Override
             public Boolean compute() {
                 return rootDetector.hasMagiskNative();
             }
         });
    }

    /**
     * Collect device identification details.
     *
     * @return map of device details
     */
    public Map<String, Object> collect() {
        // The metadata config decides which groups isAllowed accepts; each key's provider is
        // computed by MetadataMap during insert unless the key is block-listed.
        final MetadataMap data = new MetadataMap(pointerManager.getClientConfig().getMetadataBlacklist());
        // Captured by the android_id provider so the hash is salted with the SDK's shared key.
        final String salt = EncryptionKeys.salt;

        // The Build fields below are static constants fixed for the device image, so these keys
        // need no version gate or exception handling.
        data.insert("board", new MetadataMap.ValueProvider<String>() {
            @Override
            public String compute() {
                return Build.BOARD;
            }
        });
        data.insert("bootloader", new MetadataMap.ValueProvider<String>() {
            @Override
            public String compute() {
                return Build.BOOTLOADER;
            }
        });
        data.insert("brand", new MetadataMap.ValueProvider<String>() {
            @Override
            public String compute() {
                return Build.BRAND;
            }
        });
        data.insert("device", new MetadataMap.ValueProvider<String>() {
            @Override
            public String compute() {
                return Build.DEVICE;
            }
        });
        data.insert("display", new MetadataMap.ValueProvider<String>() {
            @Override
            public String compute() {
                return Build.DISPLAY;
            }
        });
        data.insert("fingerprint", new MetadataMap.ValueProvider<String>() {
            @Override
            public String compute() {
                return Build.FINGERPRINT;
            }
        });
        data.insert("hardware", new MetadataMap.ValueProvider<String>() {
            @Override
            public String compute() {
                return Build.HARDWARE;
            }
        });
        data.insert("id", new MetadataMap.ValueProvider<String>() {
            @Override
            public String compute() {
                return Build.ID;
            }
        });
        data.insert("model", new MetadataMap.ValueProvider<String>() {
            @Override
            public String compute() {
                return Build.MODEL;
            }
        });
        data.insert("product", new MetadataMap.ValueProvider<String>() {
            @Override
            public String compute() {
                return Build.PRODUCT;
            }
        });
        data.insert("manufacturer", new MetadataMap.ValueProvider<String>() {
            @Override
            public String compute() {
                return Build.MANUFACTURER;
            }
        });
        data.insert("socManufacturer", new MetadataMap.ValueProvider<String>() {
            @Override
            public String compute() {
                // SOC fields exist only from API 31; older devices return null, so MetadataMap
                // leaves the key out.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    return Build.SOC_MANUFACTURER;
                }
                return null;
            }
        });
        data.insert("socModel", new MetadataMap.ValueProvider<String>() {
            @Override
            public String compute() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    return Build.SOC_MODEL;
                }
                return null;
            }
        });
        data.insert("user", new MetadataMap.ValueProvider<String>() {
            @Override
            public String compute() {
                return Build.USER;
            }
        });
        // BASE_OS and SECURITY_PATCH were added in API 23; below that the two keys are not
        // registered at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            data.insert("base_os", new MetadataMap.ValueProvider<String>() {
                @Override
                public String compute() {
                    return Build.VERSION.BASE_OS;
                }
            });
            data.insert("security_patch", new MetadataMap.ValueProvider<String>() {
                @Override
                public String compute() {
                    return Build.VERSION.SECURITY_PATCH;
                }
            });
        }
        // Reports the running API level, which is the same value the version gates in this class
        // compare against.
        data.insert("sdk_int", new MetadataMap.ValueProvider<Integer>() {
            @Override
            public Integer compute() {
                return Build.VERSION.SDK_INT;
            }
        });
        data.insert("codename", new MetadataMap.ValueProvider<String>() {
            @Override
            public String compute() {
                return Build.VERSION.CODENAME;
            }
        });
        data.insert("release", new MetadataMap.ValueProvider<String>() {
            @Override
            public String compute() {
                return Build.VERSION.RELEASE;
            }
        });
        data.insert("incremental", new MetadataMap.ValueProvider<String>() {
            @Override
            public String compute() {
                return Build.VERSION.INCREMENTAL;
            }
        });
        // The outer catch covers failures from getClientConfig or the flag check; the inner catch
        // turns any failure while reading or hashing into a null value.
        try {
            if (pointerManager.getClientConfig().isSendAndroidIdEnabled()) {
                data.insert("android_id", new MetadataMap.ValueProvider<String>() {
                    @Override
                    public String compute() {
                        // Only a salted hash of the Android ID is reported
                        String retVal;
                        try {
                            // Passes the raw ID with the salt to Utils.hashWithSalt, and only the
                            // returned hash is kept as this key's value.
                            String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
                            retVal = Utils.hashWithSalt(androidId, salt);
                        } catch (Exception e) {
                            retVal = null;
                        }
                        return retVal;
                    }
                });
            }
        } catch (Exception e) {
            Logger.warnWithException(e, "Failed to get Settings.Secure.ANDROID_ID identification");
        }
        try {
            // Each system property gets its own key, its name prefixed with "javaProp_", for
            // example java.vm.name becomes javaProp_java.vm.name.
            if (data.isAllowed("systemProperties")) {
                final Properties properties = System.getProperties();
                // stringPropertyNames returns only entries whose key and value are both strings,
                // so getProperty below finds a string for each name unless the property changes
                // between the two calls.
                for (final String property : properties.stringPropertyNames()) {
                    data.insert(
                            "javaProp_" + property,

                            new MetadataMap.ValueProvider<String>() {
                                @Override
                                public String compute() {
                                    // The value is looked up when MetadataMap computes it,
                                    // which happens during this insert.
                                    return properties.getProperty(property);
                                }
                            });
                }
            }
        } catch (Exception e) {
            Logger.warnWithException(e, "Failed to get System.getProperties identification");
        }
        try {
            if (data.isAllowed("systemEnvironment")) {
                // Every environment variable becomes a key prefixed with "env_", for example PATH
                // becomes env_PATH; the provider returns the value from the map entry captured in
                // this loop.
                for (final Map.Entry<String, String> entry : System.getenv().entrySet()) {
                    data.insert("env_" + entry.getKey(), new MetadataMap.ValueProvider<String>() {
                        @Override
                        public String compute() {
                            return entry.getValue();
                        }
                    });
                }
            }
        } catch (Exception e) {
            Logger.warnWithException(e, "Failed to get System.getenv identification");
        }
        // Delegates to Utils.isDebuggable with the app context.
        data.insert("isDebugEnable", new MetadataMap.ValueProvider<Boolean>() {
            @Override
            public Boolean compute() {
                return Utils.isDebuggable(context);
            }
        });
        data.insert("isDeviceRooted", new MetadataMap.ValueProvider<Boolean>() {
            @Override
            public Boolean compute() {
                return DeviceInfoCollector.isDeviceRooted();
            }
        });
        // API gates are nested: boot_count needs 24, device_name needs 25, the Settings.Global
        // integer and proxy keys need 17, and install_non_market_apps has no gate. One catch
        // covers the whole block, so an exception from one insert skips every key registered after
        // it here.
        try {
            final int apiVersion = Build.VERSION.SDK_INT;
            if (apiVersion >= Build.VERSION_CODES.N) {
                data.insert("boot_count", new MetadataMap.ValueProvider<Integer>() {
                    @Override
                    public Integer compute() {
                        // A missing setting or a failed read yields -1 from getGlobalSettingValue
                        // rather than an exception.
                        return getGlobalSettingValue(context.getContentResolver(), "boot_count");
                    }
                });
                if (apiVersion >= Build.VERSION_CODES.N_MR1) {
                    data.insert("device_name", new MetadataMap.ValueProvider<String>() {
                        @Override
                        public String compute() {
                            // Settings.Global.getString returns null when the setting is not
                            // present, unlike the integer helpers, which return -1.
                            return Settings.Global.getString(context.getContentResolver(), "device_name");
                        }
                    });
                }
            }
            data.insert("install_non_market_apps", new MetadataMap.ValueProvider<Integer>() {
                @Override
                public Integer compute() {
                    // Read through the Secure table, so it is not limited by the API 17 check that
                    // gates the Settings.Global keys below.
                    return getSecureSettingValue(context.getContentResolver(), "install_non_market_apps");
                }
            });
            if (apiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                data.insert("adb_enabled", new MetadataMap.ValueProvider<Integer>() {
                    @Override
                    public Integer compute() {
                        return getGlobalSettingValue(context.getContentResolver(), "adb_enabled");
                    }
                });
                data.insert("airplane_mode_on", new MetadataMap.ValueProvider<Integer>() {
                    @Override
                    public Integer compute() {
                        return getGlobalSettingValue(context.getContentResolver(), "airplane_mode_on");
                    }
                });
                data.insert("development_settings_enabled", new MetadataMap.ValueProvider<Integer>() {
                    @Override
                    public Integer compute() {
                        return getGlobalSettingValue(context.getContentResolver(), "development_settings_enabled");
                    }
                });
                data.insert("device_provisioned", new MetadataMap.ValueProvider<Integer>() {
                    @Override
                    public Integer compute() {
                        return getGlobalSettingValue(context.getContentResolver(), "device_provisioned");
                    }
                });
                data.insert("http_proxy", new MetadataMap.ValueProvider<String>() {
                    @Override
                    public String compute() {
                        return Settings.Global.getString(context.getContentResolver(), "http_proxy");
                    }
                });
            }
        } catch (Exception e) {
            Logger.warnWithException(e, "Failed to get Settings.Global identification");
        }
        try {
            // The configuration is read once and shared by the three providers; per the
            // Configuration docs, mcc and mnc hold 0 when undefined.
            final Configuration configuration = this.context.getResources().getConfiguration();
            data.insert("configurationMcc", new MetadataMap.ValueProvider<Integer>() {
                @Override
                public Integer compute() {
                    return configuration.mcc;
                }
            });
            data.insert("configurationMnc", new MetadataMap.ValueProvider<Integer>() {
                @Override
                public Integer compute() {
                    return configuration.mnc;
                }
            });
            data.insert("configurationNavigation", new MetadataMap.ValueProvider<Integer>() {
                @Override
                public Integer compute() {
                    return configuration.navigation;
                }
            });
        } catch (Exception e) {
            Logger.warnWithException(e, "Failed to get configuration identification");
        }
        try {
            // Only Exception is caught, so an Error thrown by AdvancedInfoCollector leaves
            // collect().
            addAdvancedDetails(data);
        } catch (Exception e) {
            Logger.warnWithException(e, "Failed to get advanced identification");
        }
        try {
            // A missing package is logged separately from other failures; both only drop the
            // version keys.
            addVersionDetails(data);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn("NameNotFoundException " + e.getMessage());
        } catch (Exception e) {
            Logger.warn("Error while settings version details " + e.getMessage());
        }
        // Not gated by versionDetails, so the package name is reported even when the version group
        // is blocked or fails.
        data.insert("packageName", new MetadataMap.ValueProvider<String>() {
            @Override
            public String compute() {
                return context.getPackageName();
            }
        });

        try {
            addLocaleDetails(data);
        } catch (Exception e) {
            Logger.warn("Error while settings locale details " + e.getMessage());
        }

        data.insert("defaultTimezone", new MetadataMap.ValueProvider<String>() {
            @Override
            public String compute() {
                // Reports the default zone ID string, such as "UTC", rather than an offset, so
                // daylight saving rules stay attached to the value.
                return TimeZone.getDefault().getID();
            }
        });

        try {
            // getSystemService may return null, and the null check means the key is omitted rather
            // than reported as false.
            final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                data.insert("hasPrimaryClip", new MetadataMap.ValueProvider<Boolean>() {
                    @Override public Boolean compute() {
                        // Records only whether a primary clip exists; the clip contents are never
                        // read here.
                        return clipboard.hasPrimaryClip();
                    }
                });
            }
        } catch (Exception e) {
            Logger.warn("Error while settings clipboard data " + e.getMessage());
        }

        try {
            // Only Error subclasses are caught around the root checks, unlike the Exception
            // handlers above, so an Exception from addRootDetails propagates to the caller of
            // collect().
            addRootDetails(data);
        } catch (Error e) {
            Logger.warn("Error while setting root data " + e.getMessage());
        }

        // Returns the map built from every key registered above.
        return data.getValues();
    }
}
