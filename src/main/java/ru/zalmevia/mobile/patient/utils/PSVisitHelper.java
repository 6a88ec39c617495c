/*
 * Records in preferences whether something has been seen before, keyed by an entity prefix and an
 * id. Paths are checked against an int stored under "path/0": -1, the read default, means never
 * seen, and marking writes 1. Requests are checked against a long under "my_request/<id>": its
 * default 0 means never seen, and marking writes the request id itself.
 */
package ru.zalmevia.mobile.patient.utils;

import android.content.Context;
import android.content.res.Resources;

import java.util.Locale;

import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSPreferencesUtils;

public class PSVisitHelper {
    /**
     * Annotation that holds the string constants used as key prefixes and tags the entity
     * parameter of getReviewedEntityCacheKey.
     */
    public @interface Entity {
        String SHOWCASE = "SHOWCASE";
        String REVIEWED_REQUEST = "my_request";
        String ANY_PROBLEM = "ANY_PROBLEM";
    }

    /**
     * Returns true only on the first check. With myParam true it also writes the mark, so the next
     * call for the same path returns false.
     */
    public static boolean isViewedFirstTime(Context context, String path, boolean myParam) {
        if (isViewedFirstTime(context, path)) {
            if (myParam) {
                setReviewed(context, path);
            }
            return true;
        }
        return false;
    }

    public static boolean isViewedFirstTime(Context context, String path) {
        return getReviewed(context, path) == -1;
    }

    /**
     * Unlike the path variant, this returns true only when myParam is also true, and then marks
     * the request. With myParam false it returns false even for an unseen request.
     */
    public static boolean isRequestViewedFirstTime(Context context, long requestId, boolean myParam) {
        if (isRequestViewedFirstTime(context, requestId) && myParam) {
            setRequestReviewed(context, requestId);
            return true;
        }
        return false;
    }

    public static boolean isRequestViewedFirstTime(Context context, long requestId) {
        return getRequestReviewed(context, requestId) == 0;
    }

    private static Locale getLocale() {
        return Resources.getSystem().getConfiguration().locale;
    }

    private static void setRequestReviewed(Context context, long requestId) {
        PSPreferencesUtils.setValue(context, getReviewedEntityCacheKey(Entity.REVIEWED_REQUEST, requestId), requestId);
    }

    private static long getRequestReviewed(Context context, long requestId) {
        return PSPreferencesUtils.getLongValue(context, getReviewedEntityCacheKey(Entity.REVIEWED_REQUEST, requestId), 0);
    }

    private static void setReviewed(Context context, String showcaseId) {
        PSPreferencesUtils.setValue(context, getReviewedEntityCacheKey(showcaseId, 0), 1);
    }

    private static long getReviewed(Context context, String showcaseId) {
        return PSPreferencesUtils.getIntValue(context, getReviewedEntityCacheKey(showcaseId, 0), -1);
    }

    /**
     * Key "entity/id", e.g. ("my_request", 42) gives "my_request/42". %d uses Latin digits, so keys
     * do not depend on the system locale.
     */
    private static String getReviewedEntityCacheKey(@Entity String entity, long id) {
            return String.format(Locale.US, "%s/%d", entity, id);
    }
}
