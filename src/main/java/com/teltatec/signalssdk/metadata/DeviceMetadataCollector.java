/*
 * Gathers a snapshot of device state into a key-value map: the active network, keyboard
 * configuration, audio output, USB state, external storage, battery, hardware features and
 * telephony. collectMetadata builds a fresh MetadataMap from the metadata block list in
 * PointerManager's client config. It then adds each entry through a ValueProvider, so the provider
 * of a blocked key is never called, and a null or throwing value is left out. Each section has its
 * own try block, so a failure in one logs a warning and the later sections still run. Telephony is
 * added last, and only when READ_PHONE_STATE is granted.
 */
package com.teltatec.signalssdk.metadata;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

import com.teltatec.signalssdk.collector.PointerManager;
import com.teltatec.signalssdk.util.Logger;

import java.util.Map;

/**
 * Holds only the two final references; each collectMetadata call starts a new map and queries
 * every service again, so no result is cached between calls.
 */
public class DeviceMetadataCollector {

    /**
     * Source of the system services, the package manager, resources and sticky broadcasts used by
     * every section.
     */
    @NonNull
    private final Context context;

    /**
     * Read only in collectMetadata, to get the client config's metadata block list at the time of
     * each call.
     */
    @NonNull
    private final PointerManager pointerManager;

    public DeviceMetadataCollector(@NonNull Context context, @NonNull PointerManager pointerManager) {
        this.context = context;
        this.pointerManager = pointerManager;
    }

    /**
     * Adds TelephonyManager readings to the shared map. The lint suppression covers getters that
     * the linter ties to READ_PHONE_STATE; that permission is checked at runtime in the first
     * condition below.
     */
    @SuppressLint("MissingPermission")
    private void collectTelephonyMetadata(@NonNull final MetadataMap metadataMap) {
        try {
            // 'telephonyManagerInfo' acts as an umbrella key: blocking it skips the whole section,
            // although that key is never inserted itself. When it is allowed, each field key is
            // still filtered on its own by insert.
            if (hasPermission("android.permission.READ_PHONE_STATE") && metadataMap.isAllowed("telephonyManagerInfo")) {

                // Declared final so the anonymous providers can capture it; insert calls each
                // provider at once, so the manager is not used after this method returns.
                final TelephonyManager telephonyManager = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);

                if(telephonyManager != null) {
                    metadataMap.insert("dataActivity", new MetadataMap.ValueProvider<Integer>() {
                        public Integer compute() {
                            return telephonyManager.getDataActivity();
                        }
                    });


                    metadataMap.insert("networkCountryIso", new MetadataMap.ValueProvider<String>() {
                        public String compute() {
                            return telephonyManager.getNetworkCountryIso();
                        }
                    });

                    metadataMap.insert("subscriberId", new MetadataMap.ValueProvider<String>() {
                        public String compute() {
                            return telephonyManager.getSubscriberId();
                        }
                    });

                    metadataMap.insert("voiceMailNumber", new MetadataMap.ValueProvider<String>() {
                        public String compute() {
                            return telephonyManager.getVoiceMailNumber();
                        }
                    });

                    // All of these getters are available from API 24 (some earlier); calling one
                    // on a device that lacks it would fail with NoSuchMethodError.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        metadataMap.insert("dataNetworkType", new MetadataMap.ValueProvider<Integer>() {
                            public Integer compute() {
                                return telephonyManager.getDataNetworkType();
                            }
                        });

                        metadataMap.insert("groupIdLevel1", new MetadataMap.ValueProvider<String>() {
                            public String compute() {
                                return telephonyManager.getGroupIdLevel1();
                            }
                        });

                        metadataMap.insert("phoneCount", new MetadataMap.ValueProvider<Integer>() {
                            public Integer compute() {
                                return telephonyManager.getPhoneCount();
                            }
                        });

                        metadataMap.insert("mmsUAProfUrl", new MetadataMap.ValueProvider<String>() {
                            public String compute() {
                                return telephonyManager.getMmsUAProfUrl();
                            }
                        });

                        metadataMap.insert("voiceNetworkType", new MetadataMap.ValueProvider<Integer>() {
                            public Integer compute() {
                                return telephonyManager.getVoiceNetworkType();
                            }
                        });
                    }

                    // Both operator keys are read only when the phone type is not CDMA; on a CDMA
                    // phone neither key appears in the result.
                    if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                        metadataMap.insert("networkOperatorNumeric", new MetadataMap.ValueProvider<String>() {
                            public String compute() {
                                return telephonyManager.getNetworkOperator();
                            }
                        });

                        metadataMap.insert("networkOperator", new MetadataMap.ValueProvider<String>() {
                            public String compute() {
                                return telephonyManager.getNetworkOperatorName();
                            }
                        });
                    }
                }

            }
        } catch (Exception e) {
            // insert already catches failures inside each provider, so this catch handles failures
            // from getSystemService or getPhoneType. Keys inserted before such a failure stay in
            // the map.
            Logger.warnWithException(e, "Failed to get Telephony Manager identifications");
        }
    }

    /**
     * Checks the permission of the current IPC caller or, when not inside an IPC call, of this app
     * itself.
     */
    private boolean hasPermission(String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * This check and the two below report whether the device declares the hardware feature, not
     * whether this app may use it.
     */
    private boolean hasCameraFeature() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    private boolean hasMicrophoneFeature() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    private boolean hasGpsFeature() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * Returns true on the first sign of an output route, checked in this order: Bluetooth A2DP,
     * Bluetooth SCO, speakerphone, then, from API 21 only, the declared audio-output feature.
     * Below API 21 with no route on, with no AudioManager, or on any exception, it returns false.
     */
    private boolean hasAudioOutput() {

        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) {
                return false;
            }

            if (audioManager.isBluetoothA2dpOn()) return true;
            if (audioManager.isBluetoothScoOn()) return true;
            if (audioManager.isSpeakerphoneOn()) return true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT);
            }
        }
        catch(Exception e) {
            Logger.warnWithException(e, "Failed to get AudioOutput identifications");
            return false;
        }

        return false;
    }

    private boolean isUsbConnected() {
        try {
            // Registering a null receiver for the sticky USB_STATE broadcast returns the last
            // sticky intent without listening for later ones; null means no such broadcast has
            // been sent.
            Intent intent = context.registerReceiver(null, new IntentFilter("android.hardware.usb.action.USB_STATE"));
            if (intent == null) {
                return false;
            }
            Bundle extras = intent.getExtras();
            // A missing 'connected' extra reads as false. Null extras throw here and are reported
            // as false by the catch.
            boolean connected = extras.getBoolean("connected");
            if (connected) {
                return true;
            }
        }
        catch (Exception e) {
            Logger.warnWithException(e, "Failed to get UsbConnected identifications");
            return false;
        }
        return false;
    }

    /**
     * Sections run in a fixed order, with telephony last. The same key is never set by two
     * different sections, so this order only decides which keys exist when a later section fails.
     */
    public Map<String, Object> collectMetadata() {
        // A key in this block list is skipped by insert; for 'networkInfo' and
        // 'telephonyManagerInfo' it also removes the whole gated section through isAllowed.
        final MetadataMap metadataMap = new MetadataMap(pointerManager.getClientConfig().getMetadataBlacklist());

        try {
            final ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {

                // With no active network this returns null, and no 'networkInfo …' key is added.
                final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                // Blocking 'networkInfo' drops every entry in this block, including the metered
                // flag read from ConnectivityManager.
                if (networkInfo != null && metadataMap.isAllowed("networkInfo")) {

                    // The state is read before insertion, so it is fetched even when its own key
                    // is blocked; only name() is deferred to the provider.
                    final NetworkInfo.State state = networkInfo.getState();

                    metadataMap.insert("networkInfo stateName", new MetadataMap.ValueProvider<String>() {
                        public String compute() {
                            return state.name();
                        }
                    });

                    metadataMap.insert("networkInfo type", new MetadataMap.ValueProvider<Integer>() {
                        public Integer compute() {
                            return networkInfo.getType();
                        }
                    });


                    metadataMap.insert("networkInfo typeName", new MetadataMap.ValueProvider<String>() {
                        public String compute() {
                            return networkInfo.getTypeName();
                        }
                    });

                    metadataMap.insert("networkInfo subtypeName", new MetadataMap.ValueProvider<String>() {
                        public String compute() {
                            return networkInfo.getSubtypeName();
                        }
                    });


                    metadataMap.insert("networkInfo extraInfo", new MetadataMap.ValueProvider<String>() {
                        public String compute() {
                            return networkInfo.getExtraInfo();
                        }
                    });

                    metadataMap.insert("networkInfo isAvailable", new MetadataMap.ValueProvider<Boolean>() {
                        public Boolean compute() {
                            return networkInfo.isAvailable();
                        }
                    });

                    metadataMap.insert("networkInfo isUsbConnected", new MetadataMap.ValueProvider<Boolean>() {
                        public Boolean compute() {
                            return networkInfo.isConnected();
                        }
                    });

                    metadataMap.insert("networkInfo isRoaming", new MetadataMap.ValueProvider<Boolean>() {
                        public Boolean compute() {
                            return networkInfo.isRoaming();
                        }
                    });

                    metadataMap.insert("networkInfo isFailover", new MetadataMap.ValueProvider<Boolean>() {
                        public Boolean compute() {
                            return networkInfo.isFailover();
                        }
                    });


                    metadataMap.insert("networkInfo getReason", new MetadataMap.ValueProvider<String>() {
                        public String compute() {
                            return networkInfo.getReason();
                        }
                    });

                    metadataMap.insert("networkInfo getReason", new MetadataMap.ValueProvider<String>() {
                        public String compute() {
                            return networkInfo.getReason();
                        }
                    });

                    // isActiveNetworkMetered exists from API 16 and is read from
                    // ConnectivityManager rather than from networkInfo.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        metadataMap.insert("networkInfo IS_ACTIVE_NETWORK_METERED", new MetadataMap.ValueProvider<Boolean>() {
                            public Boolean compute() {
                                return connectivityManager.isActiveNetworkMetered();
                            }
                        });
                    }
                }

            }
        } catch(Exception e) {
            // On failure, the network keys already inserted remain, and collection goes on with
            // the keyboard and later sections.
            Logger.warnWithException(e, "Failed to get Network identifications");
        }

        // Stored as the raw Configuration keyboard constant, an int such as KEYBOARD_NOKEYS or
        // KEYBOARD_QWERTY, with no translation.
        metadataMap.insert("keyboard", new MetadataMap.ValueProvider<Integer>() {
            public Integer compute() {
                return DeviceMetadataCollector.this.context.getResources().getConfiguration().keyboard;
            }
        });

        // Because the helper runs inside the provider, a blocked 'hasAudioOutput' key skips the
        // AudioManager query entirely; the same holds for the USB and feature keys below.
        metadataMap.insert("hasAudioOutput", new MetadataMap.ValueProvider<Boolean>() {
            public Boolean compute() {
                return DeviceMetadataCollector.this.hasAudioOutput();
            }
        });

        metadataMap.insert("isUsbConnected", new MetadataMap.ValueProvider<Boolean>() {
            public Boolean compute() {
                return DeviceMetadataCollector.this.isUsbConnected();
            }
        });

        try {
            // StatFs samples the external storage filesystem when constructed. If the path can't
            // be read, the constructor throws and neither storage key is added.
            final StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());

            // getTotalBytes and getFreeBytes exist from API 18; on older devices the StatFs is
            // built but no storage key is added.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                metadataMap.insert("storageTotalBytes", new MetadataMap.ValueProvider<Long>() {
                    public Long compute() {
                        return fs.getTotalBytes();
                    }
                });

                metadataMap.insert("storageFreeBytes", new MetadataMap.ValueProvider<Long>() {
                    public Long compute() {
                        return fs.getFreeBytes();
                    }
                });
            }
        }
        catch(Exception e) {
            Logger.warnWithException(e, "Failed to get Storage identification");
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // BatteryManager is fetched as a system service and getIntProperty is available
                // only from API 21, so older devices get no battery keys.
                BatteryManager batteryManager = (BatteryManager) this.context.getSystemService(Context.BATTERY_SERVICE);
                if (batteryManager != null) {
                        // Both properties are read before insert, so they are queried even when
                        // their keys are blocked. CHARGE_COUNTER is a charge count in
                        // microampere-hours. Any int the device returns is stored, because insert
                        // drops only null.
                        final int batteryCapacity = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
                        metadataMap.insert("BatteryCapacity", new MetadataMap.ValueProvider<Integer>() {
                            public Integer compute() {
                                return batteryCapacity;
                            }
                        });

                        // BATTERY_PROPERTY_CAPACITY is the remaining charge as a percentage from 0
                        // to 100.
                        final int batteryRemainingCapacity = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                        metadataMap.insert("batteryRemainingCapacity", new MetadataMap.ValueProvider<Integer>() {
                            public Integer compute() {
                                return batteryRemainingCapacity;
                            }
                        });


                    }
                }

        }
        catch(Exception e) {
            Logger.warnWithException(e, "Failed to get Battery identifications");
        }

        metadataMap.insert("hasGps", new MetadataMap.ValueProvider<Boolean>() {
            public Boolean compute() {
                return DeviceMetadataCollector.this.hasGpsFeature();
            }
        });

        metadataMap.insert("hasCamera", new MetadataMap.ValueProvider<Boolean>() {
            public Boolean compute() {
                return DeviceMetadataCollector.this.hasCameraFeature();
            }
        });

        metadataMap.insert("hasMicrophone", new MetadataMap.ValueProvider<Boolean>() {
            public Boolean compute() {
                return DeviceMetadataCollector.this.hasMicrophoneFeature();
            }
        });

        // Telephony fills the same map inside its own try block, so a failure there can't remove
        // the entries gathered above.
        collectTelephonyMetadata(metadataMap);

        // Returns MetadataMap's own HashMap, not a copy; the MetadataMap itself is not kept after
        // this call.
        return metadataMap.getValues();
    }

}
