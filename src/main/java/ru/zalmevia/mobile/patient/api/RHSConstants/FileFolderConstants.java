/*
 * Groups four string values used as folder type names, alongside an empty FolderType annotation
 * that has no members.
 */
package ru.zalmevia.mobile.patient.api.RHSConstants;

public class FileFolderConstants {

    public @interface FolderType{}
    public static final String TYPE_AUDIO_REQUEST  = "FolderAudioRequest";
    public static final String TYPE_AUDIO_PROTOCOL = "FolderAudioProtocol";
    public static final String TYPE_VIDEO_CHAT     = "FolderVideoChat";
    public static final String TYPE_OTHER          = "FolderOther";
}
