/*
 * Lists the three ways a patient can be contacted; each constant gives a localized label from
 * string resources and a fixed numeric code.
 */
package ru.zalmevia.mobile.patient.createrequest.model.communicationmethods;

import android.content.Context;

import ru.zalmevia.mobile.patient.R;

public enum CommunicationMethodEnum {
    CHAT {
        @Override
        public String strName(Context context) {
            return context.getString(R.string.chat);
        }

        @Override
        public int value() {
            return 0;
        }
    },
    AUDIO_CALL {
        @Override
        public String strName(Context context) {
            return context.getString(R.string.audio_call);
        }

        @Override
        public int value() {
            return 1;
        }
    },
    VIDEO_CALL {
        @Override
        public String strName(Context context) {
            return context.getString(R.string.video_call);
        }

        @Override
        public int value() {
            return 2;
        }
    };

    public abstract String strName(Context context);

    /**
     * Codes are set per constant (CHAT 0, AUDIO_CALL 1, VIDEO_CALL 2) rather than taken from
     * ordinal, so reordering the constants does not change them.
     */
    public abstract int value();
}
