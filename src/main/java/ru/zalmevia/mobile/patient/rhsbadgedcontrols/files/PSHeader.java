/*
 * Section header row of the file list: it reports view type 0 and keeps only a title, exposed as
 * its name.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.files;

public class PSHeader extends FMRecyclerItem {

    private String mTitle;

    @Override
    public final int getType()
    {
        return 0;
    }

    @Override
    public String getName()
    {
        return mTitle;
    }

    @Override
    public void setName(String name)
    {
        mTitle = name;
    }
}
