/*
 * Extends the chat message with client-side state: companion display details, file attachment
 * data, load, error, delete and archive flags, and avatar visibility. None of these extra fields
 * is read by the inherited parseModel or written by the inherited toJson, which cover only id,
 * text, user id and type. A parsed instance therefore starts with them at defaults, and they must
 * be set in memory. The constructors pass straight through to the parent's, and getters for boxed
 * flags turn null into defaults.
 */
package ru.zalmevia.mobile.webrtc.models.Pubnub;

import android.graphics.drawable.Drawable;

import java.io.File;

public class PSPubnubMessage extends PubnubMessage {

    private String companionName;
    private Integer tag;
    private String companionAvatar;
    private Boolean companionSex;
    private Boolean isMyMessage;
    private boolean loaded;
    private boolean loading;
    private boolean errorStatus;
    private boolean isDeleted;
    private boolean isArchiveMessage;
    /**
     * Starts at -1 rather than 0 until setCompanionIndex is called.
     */
    private int companionIndex = -1;
    private String fileId;
    private String fileDate;
    private String fileName;
    private String extension;
    private String mimeType;
    private String fileSize;
    /**
     * The Drawable preview and the File below are in-memory objects with no JSON form here.
     */
    private Drawable filePreview;
    private Boolean showAvatar;
    private File file;
    private String deleteDate;

    /**
     * Parses id, text, user id and type through the parent; every field declared here keeps its
     * default.
     */
    public PSPubnubMessage(String json) {
        super(json);
    }

    /**
     * Keeps the given id instead of generating one.
     */
    public PSPubnubMessage(String messageId, String text, String userId, int messageType) {
        super(messageId, text, userId, messageType);
    }

    public PSPubnubMessage(String messageId, String text, String userId, Long timetoken, int messageType) {
        super(messageId, text, userId, timetoken, messageType);
    }

    /**
     * The parent generates a random UUID string as the message id for this form.
     */
    public PSPubnubMessage(String text, String userId, int messageType) {
        super(text, userId, messageType);
    }

    public String getCompanionName() {
        return companionName;
    }

    public void setCompanionName(String companionName) {
        this.companionName = companionName;
    }

    /**
     * Boxes the primitive flag, so it never returns null.
     */
    public Boolean getErrorStatus() {
        return errorStatus;
    }

    /**
     * The argument is unboxed into a primitive field, so passing null throws NullPointerException.
     */
    public void setErrorStatus(Boolean errorStatus) {
        this.errorStatus = errorStatus;
    }

    /**
     * An unset flag reads as false rather than null.
     */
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

    /**
     * Null reads as false, so avatar display stays off until set to true.
     */
    public Boolean isShowAvatar() {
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

    /**
     * A missing timetoken reads as 0, giving callers a primitive without a null check.
     */
    public long getTimeToken() {
        return timetoken == null ? 0 : timetoken;
    }

    /**
     * Boxed and never set by a constructor, so it is null until setTag is called.
     */
    public Integer getTag() {
        return tag;
    }

    public void setTag(Integer tag) {
        this.tag = tag;
    }
}
