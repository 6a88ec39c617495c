/*
 * Holds the data for one preference row: a left and a right image resource id, plus three texts
 * that are given directly or resolved from string resources through a Context.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;

public class PreferenceModel
{
    public int leftResourceId;
    public int rightResourceId;
    public String title;
    public String subtitle;
    public String caption;

    public PreferenceModel(int leftResourceId, int rightResourceId, String title, String subtitle, String caption)
    {
        this.leftResourceId = leftResourceId;
        this.rightResourceId = rightResourceId;
        this.title = title;
        this.subtitle = subtitle;
        this.caption = caption;
    }

    /**
     * Resolves resId1, resId2 and resId3 into title, subtitle and caption in that order; each must
     * be a valid string resource id for the given context.
     */
    public PreferenceModel(Context context, int leftResourceId, int rightResourceId, int resId1, int resId2, int resId3)
    {
        this.leftResourceId = leftResourceId;
        this.rightResourceId = rightResourceId;
        this.title = context.getString(resId1);
        this.subtitle = context.getString(resId2);
        this.caption = context.getString(resId3);
    }
}
