/*
 * Mutable holder for the details of one purchase, filled either through the all-argument
 * constructor or through setters that return the same instance so calls can be chained. The
 * payment method is kept as a lower-case string rather than as the PaymentMethod enum.
 */
package com.teltatec.signalssdk.sdk.enums;

import androidx.annotation.NonNull;

import java.util.Locale;

/**
 * A class that describes the purchase
 * and all of its related details
 */
public class PurchaseInfo {
    private String paymentMethod;
    private String purchasePrice;
    private Integer itemsQuantity;

    /**
     * Stores the payment method string exactly as given; unlike setPaymentMethod, it does not
     * lower-case it.
     */
    public PurchaseInfo(String paymentMethod, String purchasePrice, Integer itemsQuantity) {
        this.paymentMethod = paymentMethod;
        this.purchasePrice = purchasePrice;
        this.itemsQuantity = itemsQuantity;
    }

    /**
     * Default empty constructor
     */
    public PurchaseInfo() {
    }

    /**
     * Set the payment method for the purchase
     *
     * @param paymentMethod the type of the payment method
     * @return the current instance to support method chaining
     */
    public PurchaseInfo setPaymentMethod(@NonNull PaymentMethod paymentMethod) {
        // A null argument leaves any earlier value in place instead of clearing it.
        if (paymentMethod != null) {
            // For example, CREDIT_CARD is stored as "credit_card"; Locale.ROOT keeps the
            // conversion the same whatever the device locale.
            this.paymentMethod = paymentMethod.name().toLowerCase(Locale.ROOT);
        }
        return this;
    }

    /**
     * Set the purchase price for the purchase
     *
     * @param purchasePrice the total price of the purchase
     * @return the current instance to support method chaining
     */
    public PurchaseInfo setPurchasePrice(String purchasePrice) {
        this.purchasePrice = purchasePrice;
        return this;
    }

    /**
     * Set the items quantity for the purchase
     *
     * @param itemsQuantity a number representing the amount of items in the purchase
     * @return the current instance to support method chaining
     */
    public PurchaseInfo setItemsQuantity(Integer itemsQuantity) {
        this.itemsQuantity = itemsQuantity;
        return this;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getPurchasePrice() {
        return purchasePrice;
    }

    public Integer getItemsQuantity() {
        return itemsQuantity;
    }
}
