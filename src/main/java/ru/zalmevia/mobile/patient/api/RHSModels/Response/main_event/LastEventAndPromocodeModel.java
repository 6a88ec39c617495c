/*
 * Gson-mapped container for the latest event, latest promocode and promotion banner. Each field is
 * filled from the JSON key in its annotation and stays null when that key is absent.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.main_event;

import com.google.gson.annotations.SerializedName;

public class LastEventAndPromocodeModel {

    @SerializedName("lastEvent")
    private LastEventModel lastEvent;

    @SerializedName("lastPromocode")
    private LastPromocodeModel lastPromocode;

    @SerializedName("promotionBanner")
    private PromotionBanner promotionBanner;

    public LastEventModel getLastEvent() {
        return lastEvent;
    }

    public LastPromocodeModel getLastPromocode() {
        return lastPromocode;
    }

    /**
     * The promocode is the only writable field, letting callers replace or clear it after parsing.
     */
    public void setLastPromocode(LastPromocodeModel promocode) {
        this.lastPromocode = promocode;
    }

    public PromotionBanner getPromotionBanner() {
        return promotionBanner;
    }

}
