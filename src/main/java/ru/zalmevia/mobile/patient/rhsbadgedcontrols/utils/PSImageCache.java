package ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils;

/**
 * The memory cache of chat avatars, the same as the webrtc one.
 */
public class PSImageCache extends ru.zalmevia.mobile.webrtc.utils.PSImageCache {
}
