/*
 * Builds a one-time snapshot of the device as a MetadataPayload. It combines display metrics,
 * specs of the default accelerometer, gyroscope and linear acceleration sensors, device and
 * session ids, the configured sensor delta and two clock readings taken at construction. The
 * constructor fixes those clock readings, and each buildPayload call reruns every collector
 * against them. Failures while reading display or sensor data are logged and replaced by a default
 * object or a partial map, so the payload is still built.
 */
package com.teltatec.signalssdk.collector;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltatec.signalssdk.state.AppState;
import com.teltatec.signalssdk.state.Globals;
import com.teltatec.signalssdk.metadata.DeviceInfoCollector;
import com.teltatec.signalssdk.metadata.DeviceMetadataCollector;
import com.teltatec.signalssdk.maint.Constants;
import com.teltatec.signalssdk.model.metadata.DisplayMetadata;
import com.teltatec.signalssdk.model.metadata.MetadataPayload;
import com.teltatec.signalssdk.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * MetadataBuilder class - Builds metadata payload.
 */
class MetadataBuilder {

    @NonNull
    private final Globals globals;
    @NonNull
    private final AppState appState;
    /**
     * May be null when no display metrics are available; getDisplayMetadata then returns a default
     * DisplayMetadata.
     */
    @Nullable
    private final DisplayMetrics displayMetrics;
    @NonNull
    private final PointerManager pointerManager;

    /**
     * Milliseconds since boot, not counting deep sleep, read once here so every payload from this
     * builder carries the same value.
     */
    private final long startUptime;
    /**
     * Wall-clock milliseconds since the epoch, read right after startUptime, so the two values
     * describe nearly the same moment.
     */
    private final long startTime;

    /**
     * Constructor
     *
     * @param globals        SDK globals.
     * @param appState       application status.
     * @param displayMetrics metrics of attached display.
     * @param pointerManager client config manager.
     */
    MetadataBuilder(@NonNull final Globals globals, @NonNull final AppState appState, @Nullable final DisplayMetrics displayMetrics, @NonNull final PointerManager pointerManager) {
        this.globals = globals;
        this.appState = appState;
        this.displayMetrics = displayMetrics;
        this.pointerManager = pointerManager;
        this.startUptime = SystemClock.uptimeMillis();
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Returns DisplayMetadata object.
     */
    private DisplayMetadata getDisplayMetadata(@Nullable DisplayMetrics metrics) {
        // Starts from a default instance so that null metrics, or an exception in the constructor
        // below, still give a non-null result.
        DisplayMetadata displayMetadata = new DisplayMetadata();
        try {
            if (metrics != null) {
                // The seven fields are passed as strings in positional order (density, densityDpi,
                // heightPixels, scaledDensity, widthPixels, xdpi, ydpi); for example, density
                // 2.75f becomes "2.75" and densityDpi 440 becomes "440".
                displayMetadata = new DisplayMetadata(
                        String.valueOf(metrics.density),
                        String.valueOf(metrics.densityDpi),
                        String.valueOf(metrics.heightPixels),
                        String.valueOf(metrics.scaledDensity),
                        String.valueOf(metrics.widthPixels),
                        String.valueOf(metrics.xdpi),
                        String.valueOf(metrics.ydpi)
                );
            }
        } catch (Exception e) {
            // On failure the default instance created above is returned unchanged.
            Logger.warnWithException(e, "Failed to create display metadata");
        }
        return displayMetadata;
    }

    /**
     * Returns one flat map for all three sensor types: an empty map when there is no
     * SensorManager, no keys for an absent sensor, and on an exception whatever entries were
     * merged before it.
     */
    private Map<String, String> getSensorsMetadata(@NonNull final Context context) {
        Map<String, String> metaMap = new HashMap<>();
        try {
            // getSystemService can return null, which is checked before any sensor is queried.
            SensorManager senSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (senSensorManager != null) {
                final Sensor senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                if (senAccelerometer != null) {
                    // Each sensor type uses its own key prefix, so putAll never overwrites another
                    // sensor's entries.
                    final Map<String, String> sensorDetails = getSensorMetadata("accelerometer", senAccelerometer);
                    metaMap.putAll(sensorDetails);
                }
                final Sensor senGyro = senSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                if (senGyro != null) {
                    final Map<String, String> sensorDetails = getSensorMetadata("gyroscope", senGyro);
                    metaMap.putAll(sensorDetails);
                }
                final Sensor linearAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
                if (linearAccelerometer != null) {
                    final Map<String, String> sensorDetails = getSensorMetadata("linearaccelerometer", linearAccelerometer);
                    metaMap.putAll(sensorDetails);
                }
            }
        } catch (Exception e) {
            Logger.warnWithException(e, "Failed to get sensors metadata");
        }
        return metaMap;
    }

    /**
     * Produces seven keys of the form prefix_field, all values as strings; for example, a
     * gyroscope with minDelay 5000 gives "gyroscope_minDelay" = "5000".
     */
    private Map<String, String> getSensorMetadata(String sensorType, Sensor sensor) {
        Map<String, String> metaMap = new HashMap<>();
        String prfx = sensorType + "_";
        metaMap.put(prfx + "name", sensor.getName());
        metaMap.put(prfx + "vendor", sensor.getVendor());
        metaMap.put(prfx + "version", String.valueOf(sensor.getVersion()));
        metaMap.put(prfx + "minDelay", String.valueOf(sensor.getMinDelay()));
        metaMap.put(prfx + "maxRange", String.valueOf(sensor.getMaximumRange()));
        metaMap.put(prfx + "resolution", String.valueOf(sensor.getResolution()));
        metaMap.put(prfx + "power", String.valueOf(sensor.getPower()));
        return metaMap;
    }

    /**
     * Builds Metadata payload
     */
    MetadataPayload buildPayload(@NonNull String token) {
        // Each call builds new DeviceInfoCollector and DeviceMetadataCollector instances and
        // rereads display and sensor data, while the two start times stay fixed from construction;
        // the token is passed through unchanged.
        return new MetadataPayload(
                globals.getDeviceId(),
                appState.getAppSessionId(),
                Constants.deviceType,
                getDisplayMetadata(displayMetrics),
                getSensorsMetadata(globals.getContext()),
                Constants.osVersion,
                pointerManager.getClientConfig().getSensorsDeltaInMillis(),
                startUptime,
                startTime,
                token,
                new DeviceInfoCollector(globals.getContext(), pointerManager).collect(),
                new DeviceMetadataCollector(globals.getContext(), pointerManager).collectMetadata()
        );
    }
}
