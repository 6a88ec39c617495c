package ru.zalmevia.mobile.webrtc.models;

/**
 * Request body of the authorization by SNILS.
 */
public class AuthBySnilsModel {
    public String Snils;
    public DeviceInfo DeviceInfo;
}
