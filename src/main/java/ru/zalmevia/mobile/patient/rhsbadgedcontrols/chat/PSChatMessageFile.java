/*
 * A chat row view that shows one file message. It inflates a bubble layout with file name,
 * extension, size, date and timestamp, and hands the file itself, its preview and its network
 * transfer to an embedded PSFileView. Callers pick a state through sendFile (upload), loadFile
 * (download by GUID), updateFile (metadata already known), setLoading or setDeleted, and each of
 * these first resets labels through clearFields or setMessage before filling them. When a transfer
 * ends, the PSFileView callback copies name, extension, size and date back into the labels and may
 * then forward the event to a per-call callback or to the listener set with setLoadListener.
 * Appearance is set on its own: setMessageTheme picks own or opponent alignment, bubble and
 * padding, setAvatar the sender picture, and setMessageStatus the delivery icon beside the
 * timestamp.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.chat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.util.Calendar;

import okhttp3.OkHttpClient;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSEnums.FileCategory;
import ru.zalmevia.mobile.patient.api.RHSFileResponseObject;
import ru.zalmevia.mobile.patient.api.RHSJavaApi;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSImageView;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSFileUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSImageCache;

/**
 * Built in code with a theme and an API instance. No (Context, AttributeSet) constructor is
 * declared, so the framework cannot inflate it from a layout file.
 */
public class PSChatMessageFile extends LinearLayout {
    /**
     * setMessageStatus switches on this value. Ok and None have their own branches, and Fail falls
     * into the default branch.
     */
    public enum MessageStatus {None, Ok, Fail}

    /**
     * Pattern for every timestamp this class formats itself: hours and minutes only, e.g. 14:05.
     */
    private static final String MESSAGE_DATE_FORMAT = "HH:mm";
    private static final String MESSAGE_DATE_FORMAT_OLD = "dd.MM HH:mm";

    /**
     * Root of the inflated layout. The child fields below are looked up inside it in init and stay
     * null if inflation returns null.
     */
    private View mView;

    private RHSJavaApi mApi;
    private View mLlWrapper;
    private TextView mTvDateTime;
    private TextView mTvMessage;
    private TextView mTvExtension;
    private TextView mTvSize;
    private TextView mTvDate;
    private ImageView mIvStatus;

    private PSFileView mPsFileView;
    private TextView mTvSenderName;

    private ImageView mIvAlert;

    /**
     * Full text passed to setMessage, extension included, while mTvMessage shows it with the
     * extension stripped.
     */
    private String mMessage = "";

    /**
     * Theme code read by the switch statements. In the no-argument layout methods, a value other
     * than 0 to 3 leaves the background null and the timestamp color 0 (transparent).
     */
    private int mTheme;
    private int mMsgType;
    /**
     * The constructor sets this to true. It decides which timestamp drawable setMessageStatus
     * applies.
     */
    private boolean mIsMyMessage;
    /**
     * Null until setMessageStatus is first called.
     */
    private MessageStatus mMessageStatus;
    private PSImageView mPsivAvatar;
    /**
     * Resized in onMeasure to the wrapper's inner width.
     */
    private LinearLayout mLlTimestampContainer;

    /**
     * Callback used when a transfer is started without its own callback, as sendFile does.
     */
    private PSFileView.OnLoadingEvent mLoadingListener;

    /**
     * The API is kept for sendFile and loadFile, which pass it to the file view. Own-message mode
     * is assumed until setMessageTheme says otherwise.
     */
    public PSChatMessageFile(Context context, int theme, RHSJavaApi api) {
        super(context);

        mApi = api;
        mTheme = theme;
        mIsMyMessage = true;

        init(context);
    }

    /**
     * With hasAvatar false, the avatar is GONE. With no URL, a bundled image is picked: only an
     * explicit false for isMale gives the female image, and null or true give the male one. With a
     * URL, avatarCache must not be null.
     */
    public void setAvatar(boolean hasAvatar, final String avatarUrl, Boolean isMale, final PSImageCache avatarCache){
        if(mPsivAvatar != null) {
            if(hasAvatar){
                if(avatarUrl == null || avatarUrl.isEmpty()){
                    if(isMale != null && !isMale) mPsivAvatar.setImageResource(R.drawable.woman_avatar_chat);
                    else mPsivAvatar.setImageResource(R.drawable.man_avatar_chat);
                    mPsivAvatar.setVisibility(VISIBLE);
                }
                else {
                    // Cache lookup keyed by the URL string.
                    Bitmap cache = avatarCache.getImageCashe(avatarUrl);
                    if (cache != null) mPsivAvatar.setImage(cache, false);
                    else {
                        // Cleared first, so the view does not keep showing an earlier picture
                        // while the download runs.
                        mPsivAvatar.clearImage();
                        // Registered before the load starts. On load it stores the bitmap taken
                        // from the view's own drawable, not the callback argument, so the drawable
                        // must be a BitmapDrawable or the cast throws ClassCastException.
                        mPsivAvatar.setOnPSImageViewListener(new PSImageView.OnPSImageViewListener() {
                            @Override
                            public void onPSImageViewImageLoaded(final Bitmap bitmap, int resId) {
                                avatarCache.setCache(avatarUrl, ((BitmapDrawable) mPsivAvatar.getDrawable()).getBitmap());
                            }
                        });
                        mPsivAvatar.setImageFromUrl(avatarUrl, PSImageView.Shape.round);
                    }
                    mPsivAvatar.setVisibility(VISIBLE);
                }
            }
            else mPsivAvatar.setVisibility(GONE);
        }
    }
    public int getMsgType() {
        return mMsgType;
    }
    /**
     * Only stored here; getMsgType is its only reader.
     */
    public void setMsgType(int msgType) {
        mMsgType = msgType;
    }

    /**
     * File getters delegate to the embedded file view, so they reflect whatever the last send,
     * load or update left there.
     */
    public String getFileGuid(){
        return mPsFileView.getFileGuid();
    }

    public String getMessage(){
        return mMessage;
    }

    public String getFileExtension(){
        return mPsFileView.getFileExtension();
    }

    public String getFileSize(){
        return mPsFileView.getFileSize();
    }

    public String getFileDate(){
        return mPsFileView.getFileDate();
    }

    public File getFile(){ return mPsFileView.getFile(); }

    public PSFileUtils.FileType getFileType(){ return mPsFileView.getFileType(); }

    public int getTheme(){
        return mTheme;
    }

    public PSFileView getPreview(){
        return mPsFileView;
    }

    public void setSenderName(String name){
        mTvSenderName.setText(name);
    }

    /**
     * Returns the displayed label, so it is the HH:mm text, not a raw timestamp.
     */
    public String getDateTime(){ return mTvDateTime.getText().toString();   }

    public String getFileName(){ return mPsFileView.getFileName(); }

    public MessageStatus getMessageStatus(){ return mMessageStatus; }

    /**
     * A null status throws NullPointerException at the switch, because switching on an enum
     * dereferences it. Fail only removes the drawables beside an own message's timestamp. The
     * alert icon is only hidden, in the None branch.
     */
    public void setMessageStatus(MessageStatus messageStatus){
        mMessageStatus = messageStatus;
        switch (messageStatus){
            case Ok:
                setOkStatusImage();
                break;
            case None:
                mIvAlert.setVisibility(GONE);
                break;
            default:
                if(mIsMyMessage) {
                    mTvDateTime.setCompoundDrawables(null,null,null,null);
                }
                break;
        }

    }

    /**
     * Formats with PSDateUtils.toStringFormatFromPubnub and HH:mm. clearFields passes 0 here to
     * reset the label before callers write the current time.
     */
    public void setTime(long time){

        mTvDateTime.setText(PSDateUtils.toStringFormatFromPubnub(time, PSChatMessageFile.MESSAGE_DATE_FORMAT));

    }

    /**
     * Only the visible label loses the extension. For "scan.pdf", mMessage keeps "scan.pdf" and
     * the label shows what getFileNameWithoutExt returns. Null or empty input is passed to the
     * label unchanged.
     */
    private void setMessage(String message){
        mMessage = message;

        if(message != null && !message.isEmpty()) {
            String messageAdd = PSFileUtils.getFileNameWithoutExt(mMessage);
            mTvMessage.setText(messageAdd);
        }
        else mTvMessage.setText(mMessage);

    }

    private void setFileExtension(String fileExtension){
        mTvExtension.setText(fileExtension);
    }

    private void setFileSize(String fileSize){
        mTvSize.setText(fileSize);
    }

    /**
     * Expects the pattern yyyy-MM-dd'T'HH:mm:ssZ, where Z is a numeric offset such as +0300, and
     * shows the short dotted form. Null or empty input clears the label without parsing.
     */
    private void setFileDate(String fileDate){
        if(fileDate != null && !fileDate.isEmpty()) {
            Calendar calFileDate = PSDateUtils.dateStringToCalendar(fileDate, "yyyy-MM-dd'T'HH:mm:ssZ");
            mTvDate.setText(PSDateUtils.calendarToDateStringWithDotsShort(calFileDate));
        }
        else mTvDate.setText("");
    }


    /**
     * Only isLast is passed on. For own messages it selects the tail bubble, margin and padding;
     * for opponent messages it becomes the hasAvatar flag. The stored theme is not read by either
     * overload called here.
     */
    public void setMessageTheme(int theme, boolean isMyMessage, boolean isLast){
        mTheme = theme;
        mIsMyMessage = isMyMessage;

        if(mIsMyMessage) setupMyMessageLayout(isLast);
        else setupOpponentLayout(isLast);
    }

    /**
     * Own messages align to the parent's end. With isLast, the right margin is 10 dp instead of
     * 21, bubble_right replaces bubble_my_message, and end padding grows from chat_message_padding
     * to chat_medium_margin_double. The params are edited and then set back so the change is
     * applied.
     */
    private void setupMyMessageLayout(boolean isLast) {
        mPsivAvatar.setVisibility(GONE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mLlWrapper.getLayoutParams();
        lp = setMargin(lp,70, 0, isLast ? 10 : 21, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        Drawable drawable = isLast ? ResourcesCompat.getDrawable(getResources(), R.drawable.bubble_right, null) :
                ResourcesCompat.getDrawable(getResources(), R.drawable.bubble_my_message, null);
        mTvSenderName.setVisibility(GONE);
        mLlWrapper.setBackground(drawable);
        mLlWrapper.setLayoutParams(lp);
        final int paddingSmall = getResources().getDimensionPixelSize(R.dimen.chat_message_padding);
        final int paddingMedium = getResources().getDimensionPixelSize(R.dimen.chat_medium_margin_double);

        mLlWrapper.setPadding(paddingSmall, paddingSmall, !isLast ? paddingSmall : paddingMedium, paddingSmall);
    }

    /**
     * Theme variant: theme 2 gets the violet selector, 1 and 3 the blue one, and 0 the green one,
     * each with a matching timestamp color.
     */
    private void setupMyMessageLayout() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mLlWrapper.getLayoutParams();
        lp = setMargin(lp,70, 0, 16, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);

        Drawable drawable = null;
        int timestampColor = 0;


        switch (mTheme) {
            case 2:
                drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.selector_chat_file_msg_violet, null);
                timestampColor = ContextCompat.getColor(getContext(), R.color.colorPrimaryVrachInWork);
                break;
            case 1:
            case 3:
                drawable =  ResourcesCompat.getDrawable(getResources(), R.drawable.selector_chat_file_msg_blue, null);
                timestampColor = ContextCompat.getColor(getContext(), R.color.colorChatMessagePatientTimeStamp);
                break;
            case 0:
                drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.selector_chat_file_msg_green, null);
                timestampColor = ContextCompat.getColor(getContext(), R.color.colorChatMessageDoctorTimeStamp);
                break;
        }

        mTvSenderName.setVisibility(GONE);
        mLlWrapper.setBackground(drawable);
        mLlWrapper.setLayoutParams(lp);
        mTvDateTime.setTextColor(timestampColor);


    }

    /**
     * Opponent variant without the avatar column. It starts at the parent's start with a 16 dp
     * left and 70 dp right margin and always uses the opponent background. Only the timestamp
     * color follows the theme.
     */
    private void setupOpponentLayout() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mLlWrapper.getLayoutParams();
        lp = setMargin(lp, 16,  0 ,70,  0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_chat_opponent_message, null);

        int timestampColor = 0;
        switch (mTheme) {
            case 2:
                timestampColor = ContextCompat.getColor(getContext(), R.color.colorPrimaryVrachInWork);
                break;
            case 1:
            case 3:
                timestampColor = ContextCompat.getColor(getContext(), R.color.colorChatMessagePatientTimeStamp);
                break;
            case 0:
                timestampColor = ContextCompat.getColor(getContext(), R.color.colorChatMessageDoctorTimeStamp);
                break;
        }
        mTvSenderName.setVisibility(VISIBLE);
        mLlWrapper.setBackground(drawable);
        mLlWrapper.setLayoutParams(lp);
        mTvDateTime.setTextColor(timestampColor);
    }

    /**
     * Called from setMessageTheme with isLast as hasAvatar. With an avatar, the sender name shows,
     * the left margin is 0, and the bubble_left tail and medium start padding are used. Without
     * one, the avatar is INVISIBLE, so it still takes its width and the bubble stays in the same
     * column with a 10 dp margin.
     */
    private void setupOpponentLayout(boolean hasAvatar) {
        if(mPsivAvatar != null) mPsivAvatar.setVisibility(hasAvatar ? VISIBLE : INVISIBLE);
        if(mTvSenderName != null) mTvSenderName.setVisibility(hasAvatar ? VISIBLE : GONE);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mLlWrapper.getLayoutParams();
        lp = setMargin(lp,hasAvatar ? 0 : 10, 0, 70, 0);
        // Anchoring to psivAvatar puts the bubble's start after the avatar column, which is why
        // the avatar is hidden with INVISIBLE rather than GONE.
        lp.addRule(RelativeLayout.END_OF, R.id.psivAvatar);

        Drawable drawable = hasAvatar ? ResourcesCompat.getDrawable(getResources(), R.drawable.bubble_left, null)
                : ResourcesCompat.getDrawable(getResources(), R.drawable.bubble_opponent_message, null);

        mIvAlert.setVisibility(GONE);
        mLlWrapper.setBackground(drawable);
        mLlWrapper.setLayoutParams(lp);

        final int paddingSmall = getResources().getDimensionPixelSize(R.dimen.chat_message_padding);
        final int paddingMedium = getResources().getDimensionPixelSize(R.dimen.chat_medium_margin_double);

        mLlWrapper.setPadding(!hasAvatar ? paddingSmall : paddingMedium,
                paddingSmall,
                paddingSmall,
                paddingSmall);
    }

    /**
     * Parses a date-time string with dateStringToCalendarWithTime and shows it as HH:mm.
     * setDeleted is the caller.
     */
    private void setDateTime(String calendar){

        String date = calendar;

        Calendar calendarDate = PSDateUtils.dateStringToCalendarWithTime(date);
        String stringDate = PSDateUtils.calendarToDateStringWithFormat(calendarDate, MESSAGE_DATE_FORMAT);
        mTvDateTime.setText(stringDate);

    }

    /**
     * Order matters. The loading text is set first because clearFields leaves the message alone.
     * The current time is written after clearFields, whose setTime(0) would otherwise overwrite
     * it. The file view performs the upload with the category, document type id and API.
     */
    public void sendFile(OkHttpClient client, FileCategory category, File file, Integer docTypeId, long timestamp){
        setMessage(getResources().getString(R.string.file_loader_item_loading));

        clearFields();

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        mTvDateTime.setText(PSDateUtils.calendarToDateStringWithFormat(cal, MESSAGE_DATE_FORMAT));

        mPsFileView.sendFile(client, category, file, docTypeId, mApi, new PSFileView.OnLoadingEvent() {
            @Override
            public void onComplete(PSFileView v) {
                // обновление информации о файле
                setMessage(PSChatMessageFile.this.getFileName());
                setFileExtension(PSChatMessageFile.this.getFileExtension());
                setFileSize(PSChatMessageFile.this.getFileSize());
                setFileDate(PSChatMessageFile.this.getFileDate());
                // The outer listener hears of success only for a positive timestamp. Errors below
                // are forwarded unconditionally.
                if(timestamp > 0) callComplete(v);
            }

            @Override
            public void onError(RHSFileResponseObject errResponse,String message, boolean clearTextFields) {
                // The name is restored from the file view even on failure, so the row does not
                // keep the loading text.
                setMessage(PSChatMessageFile.this.getFileName());
                PSChatMessageFile.this.callFail(errResponse, message, clearTextFields);
            }
        });

    }

    /**
     * The timestamp row is first shrunk to 50 px so it cannot widen the wrapper. The wrapper is
     * then measured unconstrained (a 0 measure spec is UNSPECIFIED), and the row is stretched to
     * the wrapper's inner width. A 300 px wrapper with 12 px start and 24 px end padding gives a
     * 264 px row. The parent measure runs last so it sees the new params.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if(mLlWrapper != null && mLlTimestampContainer != null){
            ViewGroup.LayoutParams lp = mLlTimestampContainer.getLayoutParams();
            lp.width = 50;
            mLlTimestampContainer.setLayoutParams(lp);
            mLlWrapper.measure(0,0);
            int wrapperWidth = mLlWrapper.getMeasuredWidth();
            lp = mLlTimestampContainer.getLayoutParams();
            lp.width = wrapperWidth - mLlWrapper.getPaddingStart() - mLlWrapper.getPaddingEnd();
            mLlTimestampContainer.setLayoutParams(lp);
        }


        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Fills the row from metadata the caller already has, with no transfer started here. A null or
     * empty guid makes the whole call do nothing. The file view gets the same extension, date and
     * name, so its getters, which setFileInfoTextFields reads later, match the labels.
     */
    public void updateFile(OkHttpClient client, File file,  RHSJavaApi api,
                           String guid, Drawable preview, String message, String date, String extension, String size, String type, long timestamp){
        if(guid != null && !guid.equals("")){

            clearFields();
            setMessage(message);
            setFileExtension(extension);
            setFileSize(size);
            setFileDate(date);
            setTime(timestamp);
            if(mPsFileView != null){
                mPsFileView.setApiAndClient(api, client);
                mPsFileView.setFile(file);
                mPsFileView.setFileType(PSFileUtils.parseMimeType(type));
                mPsFileView.setFileGuid(guid);
                mPsFileView.setPreview(preview);
                mPsFileView.setDeleted(false);

                mPsFileView.setFileExtension(extension);
                mPsFileView.setFileDate(date);
                mPsFileView.setFileName(message);
            }
        }
    }

    /**
     * Placeholder state: shows the loading text and the current time and flags the file view as
     * loading. Unlike sendFile and loadFile, it neither clears the other fields nor starts a
     * transfer.
     */
    public void setLoading(){
        setMessage(getResources().getString(R.string.file_loader_item_loading));

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        mTvDateTime.setText(PSDateUtils.calendarToDateStringWithFormat(cal, MESSAGE_DATE_FORMAT));
        if(mPsFileView != null)
            mPsFileView.setIsLoading(true);
    }

    /**
     * Restores the preview to chat_message_file_preview_size, which setDeleted shrinks to 22 dp.
     * It also clears the deleted flag and gives the name a 3 dp bottom margin. requestLayout is
     * needed because the params are changed in place, not reassigned.
     */
    public void refreshLayoutState(){

        int previewSize = (int) getResources().getDimension(R.dimen.chat_message_file_preview_size);
        mPsFileView.getLayoutParams().width = previewSize;
        mPsFileView.getLayoutParams().height = previewSize;
        mPsFileView.requestLayout();
        mPsFileView.setDeleted(false);

        ((RelativeLayout.LayoutParams)mTvMessage.getLayoutParams()).bottomMargin = PSCommonUtils.convertDpToPixels(3);
        mTvMessage.requestLayout();

    }

    /**
     * The argument is parsed as a date-time by setDateTime for the timestamp label and is also
     * stored as the file view's date.
     */
    public void setDeleted(String timestamp){
        clearFields();
        Resources resources = getResources();

        setFileExtension("");
        setFileSize("");
        setFileDate("");
        setDateTime(timestamp);
        setMessage(resources.getString(R.string.file_deleted));

        // Deleted layout: a 22 dp icon below the header with 6 dp top and 8 dp right margins. The
        // name gets new params that place it after the icon, aligned with its top, and the -3 dp
        // margins shrink the space around the text.
        if(mPsFileView != null){
            int convertValue = PSCommonUtils.convertDpToPixels(22);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(convertValue, convertValue);
            lp.addRule(RelativeLayout.BELOW, R.id.tvStaticFileHeader);
            lp.topMargin = PSCommonUtils.convertDpToPixels(6);
            lp.rightMargin = PSCommonUtils.convertDpToPixels(8);
            mPsFileView.setLayoutParams(lp);

            RelativeLayout.LayoutParams tvFileNameLayoutParams = new RelativeLayout.LayoutParams
                    (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            tvFileNameLayoutParams.topMargin = PSCommonUtils.convertDpToPixels(-3);
            tvFileNameLayoutParams.bottomMargin = PSCommonUtils.convertDpToPixels(-3);
            tvFileNameLayoutParams.addRule(RelativeLayout.END_OF, R.id.psFileImage);
            tvFileNameLayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.psFileImage);
            mTvMessage.setLayoutParams(tvFileNameLayoutParams);

            // updateFile and refreshLayoutState clear this flag again.
            mPsFileView.setDeleted(true);
            mPsFileView.setImageResource(R.drawable.ic_error_file);
            mPsFileView.setFileDate(timestamp);

        }
    }

    /**
     * Resets the labels and detaches file, type, guid and preview from the file view. The message
     * text is left alone, so callers set it before or after as needed.
     */
    public void clearFields(){
        setFileExtension("");
        setFileSize("");
        setFileDate("");
        setTime(0);
        if(mPsFileView != null){
            mPsFileView.setFile(null);
            mPsFileView.setFileType(null);
            mPsFileView.setFileGuid("");
            mPsFileView.setPreview(null);
        }
    }

    /**
     * Read by sendFile's callbacks through the two-argument callComplete and three-argument
     * callFail. loadFile reports only to the callback it is given.
     */
    public void setLoadListener(PSFileView.OnLoadingEvent loadListener){
        mLoadingListener = loadListener;
    }

    /**
     * Downloads by GUID through the file view and reports to cb, which may be null. The loading
     * text and current time show until the file view calls back.
     */
    public void loadFile(final OkHttpClient client, final String fileGuid, final long timestamp, final PSFileView.OnLoadingEvent cb){
        setMessage(getResources().getString(R.string.file_loader_item_loading));
        clearFields();

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        mTvDateTime.setText(PSDateUtils.calendarToDateStringWithFormat(cal, MESSAGE_DATE_FORMAT));

        mPsFileView.loadFile(client, fileGuid, mApi, new PSFileView.OnLoadingEvent() {
            @Override
            public void onComplete(PSFileView v) {
                setFileInfoTextFields();

                // A positive timestamp replaces the current-time label set above with the
                // message's own time.
                if(timestamp > 0) setTime(timestamp);

                callComplete(v, cb);
            }

            @Override
            public void onError(RHSFileResponseObject errResponse, String message, boolean clearTextFields) {
                setFileInfoTextFields();
                // With clearTextFields, the row switches to the deleted look, and the error
                // message is passed to setDeleted, where it is used as the date-time string.
                // Otherwise the file view leaves the loading state and shows its error look.
                if (clearTextFields) {
                    setDeleted(message);
                }
                else{
                    if(mPsFileView != null) {
                        mPsFileView.setIsLoading(false);
                        mPsFileView.setError();
                    }
                }

                PSChatMessageFile.this.callFail(errResponse, message, clearTextFields, cb);
                Log.d("CHAT", "fial load full file");
            }
        });
    }

    /**
     * Copies name, extension, size and date from the file view into the labels. The name goes
     * through setMessage, so its extension is stripped on screen.
     */
    private void setFileInfoTextFields() {

        setMessage(PSChatMessageFile.this.getFileName());
        setFileExtension(PSChatMessageFile.this.getFileExtension());
        setFileSize(PSChatMessageFile.this.getFileSize());
        setFileDate(PSChatMessageFile.this.getFileDate());

    }

    /**
     * Converts each dp value and writes it into the wrapper's current params in place, without
     * requesting a layout.
     */
    public void setMargin(int left, int top, int right, int bottom) {
        ((RelativeLayout.LayoutParams) mLlWrapper.getLayoutParams()).setMargins(PSCommonUtils.convertDpToPixels(left),
                PSCommonUtils.convertDpToPixels(top),
                PSCommonUtils.convertDpToPixels(right),
                PSCommonUtils.convertDpToPixels(bottom));
    }


    /**
     * Used by the layout methods. Each dp value goes through PSCommonUtils.convertDpToPixels, and
     * the same params object is returned so the caller can add rules and set it back.
     */
    public RelativeLayout.LayoutParams setMargin(RelativeLayout.LayoutParams lp, int left, int top, int right, int bottom) {
        lp.leftMargin = PSCommonUtils.convertDpToPixels(left);
        lp.topMargin = PSCommonUtils.convertDpToPixels(top);
        lp.rightMargin = PSCommonUtils.convertDpToPixels(right);
        lp.bottomMargin = PSCommonUtils.convertDpToPixels(bottom);
        return lp;
    }

    /**
     * These two route to mLoadingListener. The overloads that take a callback skip the call when
     * it is null.
     */
    private void callComplete(PSFileView v){
        callComplete(v, mLoadingListener);
    }

    private void callFail(RHSFileResponseObject errResponse, String message, boolean clearTextFields){
        callFail(errResponse, message, clearTextFields, mLoadingListener);
    }

    private void callComplete(PSFileView v, PSFileView.OnLoadingEvent cb){
        if(cb != null) cb.onComplete(v);
    }

    private void callFail(RHSFileResponseObject errResponse, String message, boolean clearTextFields, PSFileView.OnLoadingEvent cb){

        if(cb != null) cb.onError(errResponse, message , clearTextFields);
    }

    /**
     * For own messages, the double-check icon goes at the start of the timestamp; intrinsic bounds
     * give it a size. For others, any drawable is removed.
     */
    private void setOkStatusImage(){
        if(mIsMyMessage) mTvDateTime.setCompoundDrawablesRelativeWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_chat_dbl_check, null),null,null,null);
        else mTvDateTime.setCompoundDrawables(null,null,null,null);

    }

    private void setOkStatusImageOld(){
        mIvStatus.setVisibility(VISIBLE);
        if(mIsMyMessage)  {
            switch (mTheme) {
                case 2: mIvStatus.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_check_chat_violet, null));
                    break;
                case 1:
                case 3:
                    mIvStatus.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_check_chat_blue, null));
                    break;
                default:
                    mIvStatus.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_check_chat_green, null));
                    break;
            }


        }

    }

    /**
     * Inflating with a null root and then calling addView means the layout root's layout_
     * attributes are not applied; addView supplies default params. Each child is looked up once,
     * and any id missing from view_chat_message_file leaves its field null.
     */
    private void init(Context context){
        mView = inflate(getContext(), R.layout.view_chat_message_file, null);
        if(mView != null) {
            addView(mView);

            mLlTimestampContainer = mView.findViewById(R.id.llTimestampContainer);

            mIvAlert = mView.findViewById(R.id.ivAlert);
            mPsivAvatar = mView.findViewById(R.id.psivAvatar);
            mTvMessage = mView.findViewById(R.id.chat_message_text);
            mTvExtension = mView.findViewById(R.id.tvExtension);
            mTvSize = mView.findViewById(R.id.tvSize);
            mTvDate = mView.findViewById(R.id.tvDate);
            mLlWrapper = mView.findViewById(R.id.llWrapper);

            mTvSenderName = mView.findViewById(R.id.chat_message_senderName);
            mTvDateTime = mView.findViewById(R.id.chat_message_timestamp);

            mPsFileView = mView.findViewById(R.id.psFileImage);

        }

    }
}
