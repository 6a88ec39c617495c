/*
 * Category labels for stored files. Each constant overrides toString to give its lowercase text,
 * so AVATAR prints as "avatar". name() still returns "AVATAR", and valueOf accepts only the
 * constant name.
 */
package ru.zalmevia.mobile.patient.api.RHSEnums;

public enum FileCategory {
    AVATAR {
        @Override
        public String toString() {
            return "avatar";
        }
    },
    IMAGE {
        @Override
        public String toString() {
            return "image";
        }
    },
    AUDIO{
        @Override
        public String toString() {
            return "audio";
        }
    },
    VIDEO{
        @Override
        public String toString() {
            return "video";
        }
    },
    DOCUMENT{
        @Override
        public String toString() {
            return "document";
        }
    }

}
