/*
 * Chat message model that extends PubnubMessage with state the UI and file handling need: loading,
 * error and archive flags, companion details, attached file metadata, a preview Drawable and a
 * local File. Every constructor only forwards to PubnubMessage, so JSON parsing and serialization
 * are inherited and none of the extra fields are read from or written to JSON. Several getters
 * turn an unset value into a usable one: null Booleans read as false and a missing timetoken reads
 * as 0, so callers need no null checks.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Pubnub;

import android.graphics.drawable.Drawable;

import java.io.File;

import ru.zalmevia.mobile.patient.api.RHSEnums.FileCategory;
import ru.zalmevia.mobile.patient.api.RHSJavaApi;

@SuppressWarnings("WeakerAccess")
public class PSPubnubMessage extends PubnubMessage {
    //region UIVariables
    private boolean loading;
    private boolean isArchiveMessage;
    /**
     * Boxed so it can stay unset; isShowAvatar reports null as false.
     */
    private Boolean showAvatar;

    public String getCompanionName() {
        return companionName;
    }

    public void setCompanionName(String companionName) {
        this.companionName = companionName;
    }

    private String companionName;
    /**
     * Starts at -1 and changes only through setCompanionIndex, so -1 means no index has been
     * assigned.
     */
    private int companionIndex = -1;
    private boolean errorStatus;
    /**
     * Left null until setMyMessage is called; getMyMessage reports null as false, so an unmarked
     * message counts as not the user's own.
     */
    private Boolean isMyMessage;
    private boolean loaded;
    private Drawable filePreview;
    //endregion

    //region APIVariables
    private RHSJavaApi api;
    private String fileId;
    private String fileDate;
    private String fileName;
    private String extension;
    private String mimeType;
    private String fileSize;
    private String companionAvatar;
    private Boolean companionSex;
    private FileCategory fileCategory;
    private File file;
    private boolean isDeleted;
    private String deleteDate;
    private Integer tag;
    //endregion

    //region Constructors
    public PSPubnubMessage(String message, String userId, @MessageType int messageType) {
        super(message, userId, messageType);
    }
    public PSPubnubMessage(String messageId, String message, String userId, @MessageType int messageType) {
        super(messageId, message, userId, messageType);
    }
    public PSPubnubMessage(String messageId, String message, String userId, Long timeToken, @MessageType int messageType) {
        super(messageId, message, userId, timeToken, messageType);
    }
    public PSPubnubMessage(String json) {
        super(json);
    }
    //endregion

    //region Properties
    public Boolean getErrorStatus() {
        return errorStatus;
    }

    /**
     * The argument is unboxed into the primitive field, so passing null throws
     * NullPointerException; the getter above always returns a non-null value.
     */
    public void setErrorStatus(Boolean errorStatus) {
        this.errorStatus = errorStatus;
    }

    public Boolean getMyMessage() {
        return isMyMessage != null ? isMyMessage : false;
    }

    public void setMyMessage(Boolean myMessage) {
        isMyMessage = myMessage;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public RHSJavaApi getApi() {
        return api;
    }

    public void setApi(RHSJavaApi api) {
        this.api = api;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileDate() {
        return fileDate;
    }

    public void setFileDate(String fileDate) {
        this.fileDate = fileDate;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public FileCategory getFileCategory() {
        return fileCategory;
    }

    public void setFileCategory(FileCategory fileCategory) {
        this.fileCategory = fileCategory;
    }

    public Drawable getFilePreview() {
        return filePreview;
    }

    public void setFilePreview(Drawable filePreview) {
        this.filePreview = filePreview;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public String getDeleteDate() {
        return deleteDate;
    }

    public void setDeleteDate(String deleteDate) {
        this.deleteDate = deleteDate;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isArchiveMessage() {
        return isArchiveMessage;
    }

    public void setArchiveMessage(boolean archiveMessage) {
        isArchiveMessage = archiveMessage;
    }

    public void setCompanionAvatar(String companionAvatar) {
        this.companionAvatar = companionAvatar;
    }

    public void setCompanionSex(Boolean companionSex) {
        this.companionSex = companionSex;
    }

    public Boolean isShowAvatar() {
        // Treats null the same as false, so the avatar is hidden until setShowAvatar(true) is
        // called.
        return showAvatar == null ? false : showAvatar;
    }

    public void setShowAvatar(Boolean showAvatar) {
        this.showAvatar = showAvatar;
    }

    public String getCompanionAvatar() {
        return companionAvatar;
    }

    public Boolean getCompanionSex() {
        return companionSex;
    }

    public int getCompanionIndex() {
        return companionIndex;
    }

    public void setCompanionIndex(int companionIndex) {
        this.companionIndex = companionIndex;
    }
    public long getTimeToken() {
        // The timetoken is set only by the constructor that takes one or by PubnubHistory after
        // parsing; otherwise it stays null and this returns 0, so 0 means no token is known.
        return timetoken == null ? 0 : timetoken;
    }

    public Integer getTag() {
        return tag;
    }

    public void setTag(Integer tag) {
        this.tag = tag;
    }
    //endregion
}
