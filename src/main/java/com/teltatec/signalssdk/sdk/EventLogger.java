/*
 * Turns app-supplied values into session tags on SignalsCore, each named prefix + "." + postfix,
 * sometimes with a suffix such as "_hash", "_domain" or "_length". Text inputs are trimmed, and
 * empty ones are rejected with a log entry instead of a tag. Emails and phone numbers are never
 * tagged raw: they become a value from Utils.toBucket plus partial details.
 */
package com.teltatec.signalssdk.sdk;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.teltatec.signalssdk.collector.Utils;
import com.teltatec.signalssdk.util.Logger;

import java.util.Locale;

public class EventLogger {
	/**
	 * The enum name is lowercased with Locale.ROOT, so the tag value does not change with the
	 * device language; for example, a constant VISA is tagged as "visa". A null value only logs an
	 * error and adds no tag.
	 */
	public static <T extends Enum<T>> void addEnum(@NonNull String tagPrefix, @NonNull String tagPostfix, Enum<T> value) {
		if (value != null) {
			SignalsCore.addTag(tagPrefix + "." + tagPostfix, value.name().toLowerCase(Locale.ROOT));
		} else {
			Logger.log(Log.ERROR, "got null argument");
		}
	}

	public static void addString(@NonNull String tagPrefix, @NonNull String tagPostfix, String value) {
		String trimmed = Utils.trimOrNull(value);
		if (!TextUtils.isEmpty(trimmed)) {
			SignalsCore.addTag(tagPrefix + "." + tagPostfix, trimmed);
		} else {
			Logger.log(Log.ERROR, "got an empty String argument");
		}
	}

	/**
	 * Adds the tag with no value.
	 */
	public static void addTag(@NonNull String tagPrefix, @NonNull String tagPostfix) {
		SignalsCore.addTag(tagPrefix + "." + tagPostfix);
	}

	/**
	 * Adds up to three tags for one email: the bucketed value, the domain and the trimmed length.
	 */
	public static void addEmail(@NonNull String tagPrefix, @NonNull String tagPostfix, String value) {
		String trimmed = Utils.trimOrNull(value);
		if (!TextUtils.isEmpty(trimmed)) {
			SignalsCore.addTag(tagPrefix + "." + tagPostfix + "_hash", Utils.toBucket(trimmed));
			// String.split drops trailing empty parts, so "a@" gives one part and gets no domain
			// tag, and "a@b@c" gives three parts and gets none either. Only exactly one "@" with
			// text after it yields a domain.
			String[] parts = trimmed.split("@");
			if (parts.length == 2) {
				SignalsCore.addTag(tagPrefix + "." + tagPostfix + "_domain", parts[1]);
			}
			SignalsCore.addTag(tagPrefix + "." + tagPostfix + "_length", String.valueOf(trimmed.length()));
		} else {
			Logger.log(Log.ERROR, "got an empty email");
		}
	}

	/**
	 * The country code and the national number are checked separately, so one can be tagged while
	 * the other is rejected.
	 */
	public static void addPhoneNumber(@NonNull String tagPrefix, @NonNull String tagPostfix, @NonNull String countryCode, @NonNull String nationalNumber) {
		String cleanedCCode = digitsOnly(countryCode);
		String cleanedNNum = digitsOnly(nationalNumber);
		if (!TextUtils.isEmpty(cleanedCCode)) {
			SignalsCore.addTag(tagPrefix + "." + tagPostfix + "_country_code", cleanedCCode);
		} else {
			Logger.log(Log.WARN, "got invalid countryCode argument");
		}
		// At least four digits are required. For example, "555-1234" is cleaned to "5551234" and
		// tagged as "*234", while "123" only logs a warning.
		if (cleanedNNum.length() > 3) {
			String masked = cleanedNNum.substring(cleanedNNum.length() - 3);
			SignalsCore.addTag(tagPrefix + "." + tagPostfix + "_national_number", "*" + masked);
		} else {
			Logger.log(Log.WARN, "got invalid nationalNumber argument");
		}
		// The hash is built from whatever digits survived, even if one part was rejected above.
		// For example, "+1" and "555-1234" are bucketed as "15551234".
		String all = cleanedCCode + cleanedNNum;
		if (!TextUtils.isEmpty(all)) {
			SignalsCore.addTag(tagPrefix + "." + tagPostfix + "_hash", Utils.toBucket(all));
		}
	}

	public static void addHashedString(@NonNull String tagPrefix, @NonNull String tagPostfix, String value) {
		String trimmed = Utils.trimOrNull(value);
		if (!TextUtils.isEmpty(trimmed)) {
			SignalsCore.addTag(tagPrefix + "." + tagPostfix + "_hash", Utils.toBucket(trimmed));
		} else {
			Logger.log(Log.ERROR, "got an empty String argument");
		}
	}

	@NonNull
	private static String digitsOnly(@NonNull String s) {
		// Strips every non-digit character, so "+1 (0)" becomes "10".
		String digits = TextUtils.isEmpty(s) ? "" : s.replaceAll("\\D", "");
		// Parsing through Long drops leading zeros, so "0044" returns "44" and "000" returns "0".
		// A digit run beyond the long range makes Long.valueOf throw NumberFormatException, which
		// this method does not catch.
		return digits.length() > 0 ? String.valueOf(Long.valueOf(digits)) : "";
	}
}
