/*
 * Shared helpers used across the SDK for IDs, regex checks, hashing, string trimming and
 * truncation, Context-to-Application lookup, view resource names and password input detection.
 * Each method is static, keeps no state and does not depend on any other method here, so they can
 * be called in any order from any thread. Most of them catch their own exceptions and fall back to
 * false, null, an empty string or the unchanged input rather than throwing.
 */
package com.teltatec.signalssdk.collector;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltatec.signalssdk.util.Logger;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Miscellaneous functions used by multiple modules
 */
public class Utils {
    /**
     * Each call yields a fresh random (version 4) UUID behind the "Id-" prefix, so IDs are unique
     * in practice but not reproducible.
     */
    @NonNull
    public static String generateId() {
        return "Id-" + UUID.randomUUID().toString();
    }

    /**
     * Null or empty input or pattern gives false before any compiling; an invalid pattern throws
     * inside the try and is also reported as false.
     */
    public static boolean matchesRegex(@Nullable String input, @Nullable String pattern) {
        try {
            if (TextUtils.isEmpty(input)) {
                return false;
            }

            if (TextUtils.isEmpty(pattern)) {
                return false;
            }

            // find() matches anywhere in the input, not the whole string: "abc123" with pattern
            // "\\d+" returns true.
            if (Pattern.compile(pattern).matcher(input).find()) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The salt is appended to the text before hashing, so ("a","b") and ("ab","") hash the same.
     * SHA-256 gives 32 bytes, which NO_WRAP Base64 turns into a 44-character string with no
     * trailing newline.
     */
    public static String hashWithSalt(String plainText, String salt) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest((plainText+salt).getBytes(Charset.forName("UTF-8")));
        return Base64.encodeToString(hash, Base64.NO_WRAP);
    }

    /**
     * Checks Activity first, then Application itself, then the application context; returns null
     * only when none of these yields an Application.
     */
    @Nullable
    public static Application getApplication(@NonNull Context context) {
        Application app = null;
        if (context instanceof Activity) {
            app = ((Activity)context).getApplication();
        } else if (context instanceof Application) {
            app = (Application)context;
        } else if (context.getApplicationContext() instanceof Application) {
            app = (Application)context.getApplicationContext();
        }
        return app;
    }

    /**
     * A plain prefix test of the activity's class name against the package name; any exception is
     * logged and treated as not belonging.
     */
    public static boolean isActivityInAppPackage(@NonNull Activity activity) {
        try {
            //check if activity belongs to the application package
            String activityClassName = activity.getClass().getName();
            return activityClassName.startsWith(activity.getApplicationContext().getPackageName());
        } catch (Exception e) {
            Logger.warnWithException(e, "isActivityUnderAppPackage failed");
            return false;
        }
    }

    @NonNull
    public static String ensureHttps(@NonNull String endpoint) {
        if (!endpoint.startsWith("http://") && !endpoint.startsWith("https://"))
            return "https://" + endpoint;
        return endpoint;
    }

    @Nullable
    public static String trimOrNull(@Nullable String s) {
        return s != null ? s.trim() : null;
    }

    /**
     * Merges the two objects into a new object of the same type.
     * The fields from secondary are used if non-null, otherwise primary is used.
     */
    public static <T> T mergeFields(T primary, T secondary) throws IllegalAccessException, InstantiationException {
        // The merge uses the runtime class of primary, so secondary must be of that class or a
        // subclass or f.get will throw.
        Class<T> cls = (Class<T>)primary.getClass();
        // getDeclaredFields returns only fields declared by this class, so superclass fields in
        // the result keep whatever the constructor set.
        Field[] clsFields = cls.getDeclaredFields();
        // Needs an accessible no-argument constructor; otherwise InstantiationException or
        // IllegalAccessException reaches the caller.
        T out = cls.newInstance();
        for (Field f : clsFields) {
            f.setAccessible(true);
            Object primaryValue = f.get(primary);
            Object secondaryValue = f.get(secondary);
            // A secondary value wins even when it equals a default such as 0 or false; only null
            // falls back to the primary value.
            Object value = secondaryValue != null ? secondaryValue : primaryValue;
            f.set(out, value);
        }
        return out;
    }

    public static String toBucket(@NonNull String value) {
        int maxBuckets = 1000;
        // Example: hashCode -1234 gives -1234 % 1000 = -234, plus 1000 = 766, and 766 % 1000 =
        // 766, so the bucket is always "0" to "999".
        int code = value.hashCode();
        //conversion from signed int to unsigned int
        //because % can return negative values
        //such as: -int % m = -int but int % m = +int
        return String.valueOf(((code % maxBuckets) + maxBuckets) % maxBuckets);
    }

    /**
     * A viewId of -1 or a failed lookup gives the empty string.
     */
    @NonNull
    public static String getViewIdName(@NonNull Context context, int viewId) {
        String viewIdStr = "";
        if (viewId != -1) {
            try {
                String resName = context.getResources().getResourceName(viewId);
                // Keeps only the entry after ":id/", so "pkg:id/login_button" becomes
                // "login_button".
                return resName.substring(resName.indexOf(":id/") + 4);
            } catch (Exception e) {
                Logger.warnWithException(e, "failed to get view ID");
            }
        }
        return viewIdStr;
    }

    /**
     * Text, web and numeric password variations count as password input, whatever flags are added.
     */
    public static boolean isPasswordInputType(int inputType) {
        // Masking keeps only the class and variation bits, dropping flags: TEXT | PASSWORD |
        // NO_SUGGESTIONS still reduces to TEXT | PASSWORD and returns true. The visible-password
        // variation does not match any of the three cases.
        final int variation = inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        return variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || variation == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    /**
     * Returns null, after logging, if the platform call throws.
     */
    @Nullable
    public static Looper getMainLooper() {
        try {
            return Looper.getMainLooper();
        } catch (Exception e) {
            Logger.warnWithException(e, "failed to get Looper");
        }
        return null;
    }

    @Nullable
    public static String toStringOrNull(@Nullable CharSequence s) {
        if (s == null)
            return null;
        return s.toString();
    }

    /**
     * Two nulls are equal; null and any non-null string are not.
     */
    public static boolean equalsNullSafe(@Nullable String s1, @Nullable String s2) {
        if (s1 == null)
            return s2 == null;
        else
            return s1.equals(s2);
    }

    /**
     * The regex uses Java pattern syntax, and "$" or "\" in the replacement refer to groups or
     * escapes as in String.replaceAll; a null regex returns str untouched.
     */
    @NonNull
    public static String replaceRegex(@NonNull String str, @Nullable String regex, @NonNull String replacement) {
        if (regex == null)
            return str;
        else
            return str.replaceAll(regex, replacement);
    }

    /**
     * A negative length leaves the string whole, while 0 yields "": "abcdef" with length 3 becomes
     * "abc".
     */
    @NonNull
    public static String truncate(@NonNull String str, int length) {
        if (length < 0)
            return str;

        try {
            if (str.length() <= length)
                return str;
            return str.substring(0, length);
        } catch (Exception e) {
            Logger.error("failed to get substring", e);
            return str;
        }
    }
}
