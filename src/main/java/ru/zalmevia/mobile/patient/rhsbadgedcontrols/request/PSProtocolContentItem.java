/*
 * Lays out one titled text section of a protocol: a title from a string resource above a content
 * string, inflated into this vertical LinearLayout with medium side padding. The owner can limit
 * the content lines, make the content selectable, and ask whether its last shown line was cut off
 * with an ellipsis.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.request;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zalmevia.mobile.patient.R;

public class PSProtocolContentItem extends LinearLayout {

    private TextView mTextViewTitle;
    private TextView mTextViewContent;

    public PSProtocolContentItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent();
    }

    public PSProtocolContentItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initComponent();
    }

    public PSProtocolContentItem(Context context, int titleId, String content){
        super(context);
        initComponent();
        doInitProtocolItem(titleId, content);
    }

    public void doInitProtocolItem(int titleId, String content){
        mTextViewTitle.setText(titleId);
        mTextViewContent.setText(content);
    }

    public void setContentMaxLines(Integer maxLines) {
        // A null limit becomes 1000 lines, which in practice means no limit; requestLayout makes
        // the new limit take effect.
        if (maxLines == null)
            mTextViewContent.setMaxLines(1000);
        else
            mTextViewContent.setMaxLines(maxLines);
        requestLayout();
    }

    public void setTextSelectable() {
        mTextViewContent.setTextIsSelectable(true);
    }

    public boolean isEllipsized() {
        boolean ret = false;
        // The Layout stays null until the text has been laid out, so before that this reports
        // false; only the last visible line is checked for ellipsized characters.
        Layout l = mTextViewContent.getLayout();
        if (l != null) {
            int lines = l.getLineCount();
            if (lines > 0 && l.getEllipsisCount(lines - 1) > 0)
                ret = true;
        }
        return ret;
    }

    private void initComponent()
    {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // With attachToRoot set to true, the inflated children go straight into this view, so the
        // findViewById calls below can reach them.
        inflater.inflate(R.layout.view_protocol_content_item, this, true);

        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        setPadding(
                (int) getResources().getDimension(R.dimen.layout_margin_medium),
                0,
                (int) getResources().getDimension(R.dimen.layout_margin_medium),
                0);

        setOrientation(VERTICAL);

        mTextViewTitle = findViewById(R.id.answer_item_title);
        mTextViewContent = findViewById(R.id.answer_item_text);

        setClickable(false);
    }
}
