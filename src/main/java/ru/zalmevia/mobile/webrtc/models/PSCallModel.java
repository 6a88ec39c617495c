package ru.zalmevia.mobile.webrtc.models;

import java.io.Serializable;

/**
 * One call, passed to the call screen as an intent extra.
 */
public class PSCallModel implements Serializable {
    public String sessionId;
    public String token;
    public long opponentId;
    public long requestId;
    public String callType;
    public int requestType;
    public boolean isIncoming;
    public String firstName;
    public String lastName;
    public String middleName;
    public String avatarURL;
    public long requestedUser;
    public boolean checkPermissions;
}
