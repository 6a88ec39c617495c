/*
 * Carries one token string that other code assigns and getToken reads back.
 */
package ru.zalmevia.mobile.webrtc.models;

public class TokenResponse {

    String token;

    public String getToken() {
        return token;
    }
}
