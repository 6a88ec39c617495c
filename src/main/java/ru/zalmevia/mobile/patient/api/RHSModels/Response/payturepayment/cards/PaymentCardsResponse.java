/*
 * Immutable wrapper around the list of saved payment cards, stored and returned as passed without
 * copying.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.payturepayment.cards;

import java.util.List;

public class PaymentCardsResponse {
    private final List<PaymentCard> cards;

    public PaymentCardsResponse(List<PaymentCard> cards) {
        this.cards = cards;
    }

    public List<PaymentCard> getCards() {
        return cards;
    }
}
