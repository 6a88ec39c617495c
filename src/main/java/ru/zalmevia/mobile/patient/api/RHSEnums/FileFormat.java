/*
 * Image-size and screen-density labels. Each constant's toString returns the text form, so
 * f320x480 prints "320_480" and fXXHDPI prints "xxhdpi". A Java identifier cannot start with a
 * digit, so the constants carry a leading f. name() and valueOf still use the f-prefixed names.
 */
package ru.zalmevia.mobile.patient.api.RHSEnums;

public enum FileFormat {
    f32x32 {
        @Override
        public String toString() {
            return "32_32";
        }
    },
    f64x64 {
        @Override
        public String toString() {
            return "64_64";
        }
    },
    f320x480 {
        @Override
        public String toString() {
            return "320_480";
        }
    },
    fMDPI {
        @Override
        public String toString() {
            return "mdpi";
        }
    },
    fHDPI {
        @Override
        public String toString() {
            return "hdpi";
        }
    },
    fXHDPI {
        @Override
        public String toString() {
            return "xhdpi";
        }
    },
    fXXHDPI {
        @Override
        public String toString() {
            return "xxhdpi";
        }
    },
    fXXXHDPI {
        @Override
        public String toString() {
            return "xxxhdpi";
        }
    }

}
