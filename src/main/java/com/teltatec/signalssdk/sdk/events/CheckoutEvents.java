/*
 * Records checkout events under the category "checkout". Three purchaseAttempt overloads share the
 * tag "purchase_attempt": the enum form uses addEnum, and the String form uses addString. The
 * PurchaseInfo form splits the object into up to three addString calls, one per non-null field.
 * The remaining methods pass only a constant tag name to EventLogger.addTag.
 */
package com.teltatec.signalssdk.sdk.events;

import android.util.Log;

import androidx.annotation.NonNull;

import com.teltatec.signalssdk.util.Logger;
import com.teltatec.signalssdk.sdk.EventLogger;
import com.teltatec.signalssdk.sdk.enums.PaymentMethod;
import com.teltatec.signalssdk.sdk.enums.PurchaseInfo;

/**
 * A set of Checkout Events that can be recorded.
 */
public class CheckoutEvents {

    /**
     * Report that user attempted purchase with given `paymentMethod`
     * @param paymentMethod the payment method
     */
    public void purchaseAttempt(@NonNull PaymentMethod paymentMethod) {
        EventLogger.addEnum("checkout", "purchase_attempt", paymentMethod);
    }

    /**
     * Report that user attempted purchase with given `paymentMethod`
     * @param paymentMethod the payment method
     */
    public void purchaseAttempt(@NonNull String paymentMethod) {
        EventLogger.addString("checkout", "purchase_attempt", paymentMethod);
    }

    /**
     * Report the given purchase attempt
     * @param purchaseInfo purchase information
     */
    public void purchaseAttempt(@NonNull PurchaseInfo purchaseInfo) {
        // The check runs despite @NonNull because that annotation is not enforced at run time; a
        // null argument is logged and nothing is recorded.
        if (purchaseInfo == null) {
            // priority 6 is the error level
            Logger.log(Log.ERROR, "got null purchaseInfo argument");
            return;
        }

        // Each field is sent only when non-null. For example, a PurchaseInfo carrying just a price
        // records only "purchase_attempt_price".
        if (purchaseInfo.getPaymentMethod() != null) {
            EventLogger.addString("checkout", "purchase_attempt", purchaseInfo.getPaymentMethod());
        }

        if (purchaseInfo.getPurchasePrice() != null) {
            EventLogger.addString("checkout", "purchase_attempt_price", purchaseInfo.getPurchasePrice());
        }

        if (purchaseInfo.getItemsQuantity() != null) {
            // The quantity is turned into text with String.valueOf, so 3 is sent as "3" under
            // "purchase_attempt_quantity".
            EventLogger.addString("checkout", "purchase_attempt_quantity", String.valueOf(purchaseInfo.getItemsQuantity()));
        }
    }


    /** Report that user completed purchase */
    public void purchaseSuccess() {
        EventLogger.addTag("checkout", "purchase_success");
    }

    /** Report that a purchase attempt has failed */
    public void purchaseFailed() {
        EventLogger.addTag("checkout", "purchase_failed");
    }

    /** Report that user applied a coupon */
    public void applyCoupon() {
        EventLogger.addTag("checkout", "apply_coupon");
    }

}
