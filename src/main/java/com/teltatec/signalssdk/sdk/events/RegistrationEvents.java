/*
 * Records registration events under the category "registration", mirroring the login events.
 * Emails go through addEmail, and phone numbers go through addPhoneNumber as separate country code
 * and national number. Social types use addEnum and other types use addString, with both overloads
 * sharing the tag "registration_attempt". The success, failure and referral methods pass only a
 * constant tag name to EventLogger.addTag. No state is held between calls.
 */
package com.teltatec.signalssdk.sdk.events;

import androidx.annotation.NonNull;

import com.teltatec.signalssdk.sdk.EventLogger;
import com.teltatec.signalssdk.sdk.enums.SocialType;

/**
 * A set of Registration Events that can be recorded.
 */
public class RegistrationEvents {

    /** Report a registration attempt, with the given email */
    public void registrationAttemptEmail(@NonNull String email) {
        EventLogger.addEmail("registration", "registration_attempt_email", email);
    }

    /** Report a registration attempt, with the given phone number */
    public void registrationAttemptPhoneNumber(@NonNull String countryCode, @NonNull String nationalNumber) {
        // Unlike the login variant, the tag here is "registration_attempt_phone", so the two flows
        // stay distinct.
        EventLogger.addPhoneNumber("registration", "registration_attempt_phone", countryCode, nationalNumber);
    }

    /**
     * Report a social registration attempt
     * @param socialType the social registration type used
     */
    public void registrationAttempt(@NonNull SocialType socialType) {
        EventLogger.addEnum("registration", "registration_attempt", socialType);
    }

    /**
     * Report a non-social registration attempt
     * @param registrationType the registration type used
     */
    public void registrationAttempt(@NonNull String registrationType) {
        // Same tag as the SocialType overload, so a non-enum type lands under identical naming.
        EventLogger.addString("registration", "registration_attempt", registrationType);
    }

    /** Report registration was succeeded */
    public void registrationSuccess() {
        EventLogger.addTag("registration", "registration_success");
    }

    /** Report registration has failed */
    public void registrationFailed() {
        EventLogger.addTag("registration", "registration_failed");
    }

    /** Report referral code successfully applied */
    public void referralApply() {
        EventLogger.addTag("registration", "referral_apply");
    }

}
