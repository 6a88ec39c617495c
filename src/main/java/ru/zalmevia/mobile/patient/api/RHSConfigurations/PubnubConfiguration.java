/*
 * Holds three key strings given to the constructor and hands them back unchanged through getters.
 */
package ru.zalmevia.mobile.patient.api.RHSConfigurations;

public class PubnubConfiguration {
    private String mSubscribeKey;
    private String mSecretKey;
    private String mPublishKey;

    public PubnubConfiguration(String publishKey, String subscribeKey, String secretKey) {
        mPublishKey   = publishKey;
        mSubscribeKey = subscribeKey;
        mSecretKey    = secretKey;
    }

    /**
     * Returns the constructor's third argument, secretKey; there is no separate auth key field.
     */
    public String getAuthKey() {
        return mSecretKey;
    }

    public String getSubscribeKey() {
        return mSubscribeKey;
    }

    public String getPublishKey() {
        return mPublishKey;
    }
}
