/*
 * A fixed set of file groups, each carrying the string resource id of its display label, which
 * getResId returns.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.files;

import ru.zalmevia.mobile.patient.R;

public enum  FileGroup {
    AUDIO(R.string.group_audio),
    VIDEO(R.string.group_video),
    COMMON(R.string.group_files);

    private int resId;

    FileGroup(int resId) {
        this.resId = resId;
    }

    public int getResId() {
        return resId;
    }
}
