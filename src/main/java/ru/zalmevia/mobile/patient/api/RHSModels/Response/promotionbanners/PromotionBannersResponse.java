/*
 * Wraps the banner list in a public final field: the reference is fixed, but the list contents are
 * not.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.promotionbanners;

import java.util.List;

public class PromotionBannersResponse {

    public final List<PromotionBannerItem> banners;

    public PromotionBannersResponse(List<PromotionBannerItem> banners) {
        this.banners = banners;
    }
}
