/*
 * Records login events under the category "login", each method making exactly one EventLogger
 * call. Emails go through addEmail, and phone numbers go through addPhoneNumber. The creation time
 * and plain login types go through addString, and social types go through addEnum. Both
 * loginAttempt overloads share the tag "login_attempt". The failure and forgot-password methods
 * pass only a constant tag name to EventLogger.addTag.
 */
package com.teltatec.signalssdk.sdk.events;

import androidx.annotation.NonNull;

import com.teltatec.signalssdk.sdk.EventLogger;
import com.teltatec.signalssdk.sdk.enums.SocialType;

/**
 * A set of Login Events that can be recorded.
 */
public class LoginEvents {

    /**
     * Report the account creation time, in Epoch seconds.
     */
    public void accountCreationTime(long epochTimeInSeconds) {
        // The seconds are sent as decimal text, so 1700000000 becomes "1700000000". No range check
        // is made, so zero or negative values pass through unchanged.
        EventLogger.addString("login", "account_creation_time", String.valueOf(epochTimeInSeconds));
    }

    /** Report a login attempt, with the given email */
    public void loginAttemptEmail(@NonNull String email) {
        EventLogger.addEmail("login", "login_attempt_email", email);
    }

    /** Report a login attempt, with the given phone number */
    public void loginAttemptPhoneNumber(@NonNull String countryCode, @NonNull String nationalNumber) {
        // Country code and national number reach addPhoneNumber as two separate arguments and are
        // not joined here.
        EventLogger.addPhoneNumber("login", "login_attempt_phone", countryCode, nationalNumber);
    }

    /**
     * Report a social login attempt
     * @param socialType the social login type used
     */
    public void loginAttempt(@NonNull SocialType socialType) {
        EventLogger.addEnum("login", "login_attempt", socialType);
    }

    /**
     * Report a non-social login attempt
     * @param loginType the login type used
     */
    public void loginAttempt(@NonNull String loginType) {
        EventLogger.addString("login", "login_attempt", loginType);
    }

    /** Report login attempt has failed */
    public void loginFailed() {
        EventLogger.addTag("login", "login_failed");
    }

    /** Report forgot password event */
    public void forgotPassword() {
        EventLogger.addTag("login", "forgot_password");
    }
}
