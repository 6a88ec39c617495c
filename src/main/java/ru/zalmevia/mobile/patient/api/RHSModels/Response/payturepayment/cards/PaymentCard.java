/*
 * Immutable saved payment card holding an id, a name, a payment system label, a numeric system
 * code and an expiry string. The constants hold known payment system labels, and
 * getPaymentSystemType turns the stored code into a PaymentSystemType value.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.payturepayment.cards;

public class PaymentCard {
    public static final String PAYMENT_SYSTEM_MAESTRO = "Maestro";
    public static final String PAYMENT_SYSTEM_MASTERCARD = "MasterCard";
    public static final String PAYMENT_SYSTEM_MIR = "Mir";
    public static final String PAYMENT_SYSTEM_VISA = "Visa";

    private final String id;
    private final String name;
    private final String paymentSystem;
    private final Integer paymentSystemType;
    /**
     * The expiry is kept as an unparsed string.
     */
    private final String expireDate;

    public PaymentCard(String id, String name, String paymentSystem, Integer paymentSystemType, String expireDate) {
        this.id = id;
        this.name = name;
        this.paymentSystem = paymentSystem;
        this.paymentSystemType = paymentSystemType;
        this.expireDate = expireDate;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Joins the system label and the card name with a single space; for example, "Visa" and "1234"
     * give "Visa 1234". A null part prints as "null".
     */
    public String getPaymentSystemWithName() {
        return paymentSystem + " " + name;
    }

    public String getPaymentSystem() {
        return paymentSystem;
    }

    public PaymentSystemType getPaymentSystemType() {
        // Converted from the raw boxed code on every call; a null code gives OTHER, as an unknown
        // code does.
        if (paymentSystemType == null) {
            return PaymentSystemType.OTHER;
        }
        return PaymentSystemType.from(paymentSystemType);
    }

    public String getExpireDate() {
        return expireDate;
    }
}
