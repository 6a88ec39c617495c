/*
 * Wraps a PSChatMessageFile row and turns chat adapter inputs, such as an error flag or a numeric
 * item type, into calls on that view. Item types 170 and 171 pass true as the second
 * setMessageTheme argument, and only types 180 and 181 receive a sender name. Outgoing files go
 * through attachFile, fetching by guid goes through loadFile, and updateFile shows finished file
 * details. Each delegates to the view with the same arguments.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.chat.holders;

import android.graphics.drawable.Drawable;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import okhttp3.OkHttpClient;

import ru.zalmevia.mobile.patient.api.RHSEnums.FileCategory;
import ru.zalmevia.mobile.patient.api.RHSJavaApi;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.chat.PSChatMessageFile;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.chat.PSFileView;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSImageCache;

public class FileMessageViewHolder extends RecyclerView.ViewHolder {
    private PSChatMessageFile mView;

    public FileMessageViewHolder(PSChatMessageFile view) {
        super(view);
        mView = view;
    }

    public void setError(boolean isError) {
        // Only two statuses can be set from here: Fail for true, Ok for false.
        if (isError) mView.setMessageStatus(PSChatMessageFile.MessageStatus.Fail);
        else mView.setMessageStatus(PSChatMessageFile.MessageStatus.Ok);
    }

    public void setDeleted(String guid) {
        mView.setDeleted(guid);
    }

    public void refreshLayoutState() {
        mView.refreshLayoutState();
    }

    public void setCompanionName(String companionName, int itemType) {
        // Any other item type leaves whatever sender name the recycled view already shows.
        switch (itemType) {
            case 180:
            case 181:
                mView.setSenderName(companionName);
        }
    }

    public void setMessageTheme(int theme, int itemtype, boolean isDeleted) {
        switch(itemtype) {
            case 170:
            case 171:
                mView.setMessageTheme(theme, true, isDeleted);
                break;
            default:
                mView.setMessageTheme(theme, false, isDeleted);
                break;
        }
        // The raw item type is stored on the view after the theme is applied, for every type.
        mView.setMsgType(itemtype);
    }

    public void attachFile(OkHttpClient client,
                           FileCategory docType,
                           File file,
                           Integer headId,
                           long messageId,
                           PSFileView.OnLoadingEvent event) {
        // The listener is attached after sendFile is called, whereas loadFile hands its event to
        // the view in the same call.
        mView.sendFile(client, docType, file, headId, messageId);
        mView.setLoadListener(event);
    }

    public void setLoading() {
        mView.setLoading();
    }

    public void loadFile(OkHttpClient client, String guid, long currentPosition, PSFileView.OnLoadingEvent event) {
        mView.loadFile(client, guid, currentPosition, event);
    }

    public void updateFile(OkHttpClient client,
                           File folder,
                           RHSJavaApi api,
                           String guid,
                           Drawable imageDrawable,
                           String docTypeName,
                           String fileExension,
                           String message,
                           String fileName,
                           String fileSize,
                           long lastModified) {
        mView.updateFile(client, folder, api, guid, imageDrawable, docTypeName, fileExension, message, fileName, fileSize, lastModified);
        // Status is set to Ok after every update, so this also replaces an earlier Fail.
        mView.setMessageStatus(PSChatMessageFile.MessageStatus.Ok);
    }

    public void setAvatar(boolean userIsDoctor, String avatarUrl, Boolean isRounded, PSImageCache imageCache) {
        mView.setAvatar(userIsDoctor, avatarUrl, isRounded, imageCache);
    }
}
