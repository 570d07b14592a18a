/*
 * Stateless wrapper whose methods each forward one account event to the static EventLogger under
 * the fixed category "account". Value-taking methods pick the EventLogger entry point by kind of
 * value: addHashedString for the address, addEmail for the email and addString for free text. The
 * no-argument methods pass only the category and a constant tag name to EventLogger.addTag. No
 * fields are held, so calls need no order.
 */
package com.teltatec.signalssdk.sdk.events;

import androidx.annotation.NonNull;

import com.teltatec.signalssdk.sdk.EventLogger;

/**
 * A set of Account Events that can be recorded.
 */
public class AccountEvents {

    /**
     * Report the shipping address was changed.
     * @param newAddress the new shipping address
     */
    public void shippingAddressChanged(@NonNull String newAddress) {
        // The address goes through addHashedString, unlike every other value in this class, while
        // the tag name stays constant.
        EventLogger.addHashedString("account", "shipping_address_changed", newAddress);
    }

    /**
     * Report the account email was changed.
     * @param newEmail the new email address
     */
    public void emailAddressChanged(@NonNull String newEmail) {
        // Uses addEmail, the same entry point the login and registration email attempts use.
        EventLogger.addEmail("account", "email_changed", newEmail);
    }

    /**
     * Report that user switched her notification preferences
     * @param isTurnedOn is the notification switch in the `on` position?
     * @param info additional information about the notification change
     */
    public void notificationChanged(boolean isTurnedOn, @NonNull String info) {
        // The switch state is folded into the tag name rather than the value: true gives
        // "notification_changed_on", false gives "notification_changed_off", and info is passed as
        // the value under that tag.
        EventLogger.addString("account", "notification_changed_" + (isTurnedOn ? "on" : "off"), info);
    }

    /**
     * Report that user changed her language preferences
     * @param newLanguage the new language
     */
    public void languageChanged(@NonNull String newLanguage) {
        EventLogger.addString("account", "language_changed", newLanguage);
    }

    /**
     * Report that user changed her country
     * @param newCountry the new country
     */
    public void countryChanged(@NonNull String newCountry) {
        EventLogger.addString("account", "country_changed", newCountry);
    }

    /** Report the account password was changed. */
    public void passwordChanged() {
        EventLogger.addTag("account", "password_changed");
    }

    /** Report the account was deleted. */
    public void deleteAccount() {
        EventLogger.addTag("account", "delete_account");
    }

    /** Report the payment method display was viewed */
    public void paymentMethodDisplay() {
        EventLogger.addTag("account", "payment_method_display");
    }

    /** Report that history was cleared */
    public void clearHistory() {
        EventLogger.addTag("account", "clear_history");
    }

    /** Report the gift card was bought */
    public void buyGiftCard() {
        EventLogger.addTag("account", "buy_gift_card");
    }

    /** Report the gift card was shared */
    public void shareGiftCard() {
        EventLogger.addTag("account", "share_gift_card");
    }

    /**
     * Report gift card was used.
     */
    public void useGiftCard() {
        EventLogger.addTag("account", "use_gift_card");
    }
}
