/*
 * Public device fields, carried inside the AuthBySnilsModel request body.
 */
package ru.zalmevia.mobile.webrtc.models;

public class DeviceInfo {
    public String DeviceId;
    public String ApplicationType;
    public String ClientPlatform;
}
