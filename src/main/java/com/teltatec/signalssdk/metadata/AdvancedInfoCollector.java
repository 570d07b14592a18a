/*
 * Gathers emulator indicators and the accessibility state into a caller-supplied MetadataMap, each
 * as a lazily computed value under a key made of a prefix plus the item checked. runAll is the
 * entry point: runChecks probes known emulator files and sockets, the /proc driver listings, a set
 * of system properties read through reflection, and emulator launcher packages, and the
 * accessibility entry is added afterwards. The probe entries hold the strings exists or
 * noneExists, while the accessibility entry holds a Boolean.
 */
package com.teltatec.signalssdk.metadata;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.teltatec.signalssdk.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

class AdvancedInfoCollector {

  /**
   * Shared output owned by the caller; every check writes into it, and the only read made here is
   * the allow test for QEmuDrivers.
   */
  private final MetadataMap results;
  private final Context context;

  // region Accessibility service
  private static boolean isAccessibilityServiceEnabled(Context context) {
    // A missing setting and any value other than 1 both count as disabled, so the service list is
    // read only when the flag is exactly 1.
    int accessibilityEnabled = 0;
    try {
      accessibilityEnabled = Settings.Secure.getInt(context.getContentResolver(), "accessibility_enabled");
    } catch (Settings.SettingNotFoundException ignored) {
      return false;
    }
    if (accessibilityEnabled != 1) {
      return false;
    }
    try {
      // Settings.Secure.getString returns null when the list was never set; the
      // NullPointerException from isEmpty is then caught below, so that case also yields false.
      String settingValue = Settings.Secure.getString(context.getContentResolver(),
          Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
      return !settingValue.isEmpty(); // true when the list names at least one service
    } catch (Exception ignored) {
      return false;
    }
  }
  // endregion

  AdvancedInfoCollector(Context context, @NonNull MetadataMap results) {
    this.context = context;
    this.results = results;
  }

  // region Emulation checks
  private static final String[] x86Files = new String[] { "ueventd.android_x86.rc", "x86.prop", "ueventd.ttVM_x86.rc",
      "init.ttVM_x86.rc", "fstab.ttVM_x86", "fstab.vbox86", "init.vbox86.rc", "ueventd.vbox86.rc"
  };

  private static final String[] andyFiles = new String[] { "fstab.andy", "ueventd.andy.rc" };

  private static final String[] noxFiles = new String[] { "fstab.nox", "init.nox.rc", "ueventd.nox.rc" };

  private static final String[] genymotionSockets = new String[] { "/dev/socket/genyd", "/dev/socket/baseband_genyd" };

  private static final String[] qemuSockets = new String[] { "/dev/socket/qemud", "/dev/qemu_pipe" };

  private static final String[] qemuProperties = new String[] { "init.svc.qemud", "init.svc.qemu-props",
      "qemu.hw.mainkeys", "qemu.sf.fake_camera", "qemu.sf.lcd_density", "ro.bootloader", "ro.bootmode",
      "ro.hardware", "ro.kernel.android.qemud", "ro.kernel.qemu.gles", "ro.kernel.qemu", "ro.product.device",
      "ro.product.model", "ro.product.name", "ro.serialno" };

  private static final String[] emulatorPackages = new String[] { "com.google.android.launcher.layouts.genymotion",
      "com.bluestacks", "com.bignox.app" };

  private static final String[] qemuDrivers = new String[] { "goldfish" };

  /**
   * The order here only sets insertion order; each check writes its own keys and none depends on
   * another's result.
   */
  private void runChecks() {
    checkFiles(genymotionSockets);
    checkFiles(andyFiles);
    checkFiles(noxFiles);
    checkFiles(qemuSockets);
    checkFiles(x86Files);
    checkQemuDrivers();
    checkQemuProps();
    checkPackages();
  }

  private void checkFiles(String[] targets) {
    // The try wraps the whole loop, so an exception on one path skips every remaining path in the
    // same array.
    try {
      for (final String path : targets) {
        final File file = new File(path);
        // The existence test runs inside compute, which MetadataMap calls during insert only
        // when the key is not block-listed.
        results.insert("file_" + path, new MetadataMap.ValueProvider<String>() {
          @Override
          public String compute() {
            return file.exists() ? "exists" : "noneExists";
          }
        });
      }
    } catch (Exception e) {
      Logger.warnWithException(e, "Failed to check files");
    }
  }

  private void checkQemuDrivers() {
    // One allow test guards the whole /proc read, so a blocked key skips the file I/O entirely,
    // whereas elsewhere only the compute step is gated.
    if (!results.isAllowed("QEmuDrivers")) {
      return;
    }

    for (File drivers_file : new File[] { new File("/proc/tty/drivers"), new File("/proc/cpuinfo") }) {

      if (drivers_file.exists() && drivers_file.canRead()) {

        // Only a single read call is made, filling at most 1024 bytes; anything beyond that is
        // never searched, and unfilled slots stay zero.
        byte[] data = new byte[1024];
        InputStream is = null;
        try {
          is = new FileInputStream(drivers_file);
          is.read(data);
        } catch (Exception exception) {
          // If the read fails the buffer stays all zeros, so the later search finds no driver and
          // records noneExists.
          exception.printStackTrace();
        } finally {
          if (is != null) {
            try {
              is.close();
            } catch (IOException e) {
              Logger.warnWithException(e, "Failed to check QEmu Drivers");
            }
          }
        }

        final String content = new String(data);
        for (final String driver : qemuDrivers) {
          // Both /proc files insert the same key per driver, so the /proc/cpuinfo result
          // overwrites the /proc/tty/drivers one.
          results.insert("qemuDriver_" + driver, new MetadataMap.ValueProvider<String>() {
            @Override
            public String compute() {
              return content.contains(driver) ? "exists" : "noneExists";
            }
          });
        }
      }
    }
  }

  private String getSystemProperty(String propName) {
    String line;

    try {
      // android.os.SystemProperties is reached through the class loader and reflection; any
      // failure, such as a missing class or method, ends in the catch and yields null.
      Class<?> SystemProperties = context.getClassLoader().loadClass("android.os.SystemProperties");

      // Parameters (Types and Values) for the below function
      Class<?>[] ParTypes = new Class[1];
      ParTypes[0] = String.class;
      Object[] ParValues = new Object[1];
      ParValues[0] = propName;

      // Invoking the selected method of above Class for the given parameters
      Method Get = SystemProperties.getMethod("get", ParTypes);
      // get is a static method, so the receiver passed to invoke is ignored and only the single
      // String argument matters.
      line = (String) Get.invoke(SystemProperties, ParValues);

    } catch (Exception e) {
      Logger.warnWithException(e, "Failed to get property: " + propName);
      line = null;
    }

    return line;
  }

  private void checkQemuProps() {
    for (final String property : qemuProperties) {
      try {
        results.insert("property_" + property, new MetadataMap.ValueProvider<String>() {
          @Override
          public String compute() {
            String value = getSystemProperty(property);
            // Null from a failed lookup and an empty value both map to noneExists, so an
            // unreadable property and an unset one give the same result.
            return TextUtils.isEmpty(value) ? "noneExists" : "exists";
          }
        });
      } catch (Exception e) {
        Logger.warnWithException(e, "checkQEmuProps failed");
      }
    }
  }

  private void checkPackages() {
    PackageManager packageManager = context.getPackageManager();
    for (String packageName : emulatorPackages) {
      // getLaunchIntentForPackage returns null for a package that is not installed or has no
      // launcher entry; such a package gets no key at all rather than noneExists.
      Intent intent = packageManager.getLaunchIntentForPackage(packageName);
      if (intent == null) {
        continue;
      }

      // This query runs straight away, before insert, so it happens even when the key turns out to
      // be blocked; only the emptiness test is deferred.
      final List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,
          PackageManager.MATCH_DEFAULT_ONLY);
      results.insert("package_" + packageName, new MetadataMap.ValueProvider<String>() {
        @Override
        public String compute() {
          return activities.isEmpty() ? "noneExists" : "exists";
        }
      });
    }
  }
  // endregion

  void runAll() {
    // The emulator checks run first and the accessibility entry follows; their keys never overlap,
    // because every probe key carries a prefix.
    runChecks();
    results.insert("isAccessibilityEnabled", new MetadataMap.ValueProvider<Boolean>() {
      @Override
      public Boolean compute() {
        // The helper is static, so the stored context is passed in to reach the secure settings
        // through its content resolver.
        return isAccessibilityServiceEnabled(context);
      }
    });
  }
}
