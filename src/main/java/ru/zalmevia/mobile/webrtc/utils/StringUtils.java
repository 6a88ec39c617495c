/*
 * Adds nothing of its own and exposes PSStringUtils's static helpers under this name.
 */
package ru.zalmevia.mobile.webrtc.utils;

public class StringUtils extends PSStringUtils {
}
