/*
 * A collapsible section header. It has a title row with an optional subtitle, an arrow image and a
 * plus button, above a frame that holds one caller-supplied content view. setExpandableView
 * installs the content and shows the arrow, and only after that does tapping the row toggle
 * expansion; removeExpandableView hides the arrow, collapses the header and empties the frame.
 * setExpanded switches the frame's visibility and the arrow drawable. If a NestedScrollView was
 * supplied, setExpanded also scrolls it so that an expanded header that is off-screen or clipped
 * comes into view.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.PSCustomView;

public class PSExpandableHeader extends PSCustomView {

    public interface PSExpandableHeaderListener {
        void onPlusClicked();
    }

    protected LinearLayout mLinearLayoutRoot;
    private ImageView mImageView;
    private TextView mTextViewTitle;
    private TextView mTextViewSubtitle;
    private ImageButton mImageButton;
    private PSExpandableHeaderListener mListener;
    private FrameLayout mFrameLayoutContent;
    /**
     * Optional ancestor used for scrolling on expand; while it is null, expanding never scrolls.
     */
    private NestedScrollView mScrollContainer;

    public PSExpandableHeader(Context context) {
        super(context);
    }

    public PSExpandableHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PSExpandableHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initViewVariables(View view) {
        mFrameLayoutContent = (FrameLayout)view.findViewById(R.id.frameLayoutContent);
        mLinearLayoutRoot = (LinearLayout)view.findViewById(R.id.linearLayoutRoot);
        mLinearLayoutRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow's visibility serves as the sign that content is installed, so the row
                // toggles only between setExpandableView and removeExpandableView. mImageView is
                // assigned below, which is always before any click can arrive.
                if (mImageView.getVisibility() == View.VISIBLE) {
                    setExpanded(!getExpanded());
                }
            }
        });
        mImageView = (ImageView) view.findViewById(R.id.imageView);
        mTextViewTitle = (TextView)view.findViewById(R.id.textViewTitle);
        mTextViewSubtitle = (TextView)view.findViewById(R.id.textViewSubtitle);
        mImageButton = (ImageButton) view.findViewById(R.id.imageButton);
        mImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onPlusClicked();
                }
            }
        });

        mImageView.setVisibility(View.GONE);
    }

    @Override
    protected int getCustomViewLayoutId() {
        return R.layout.view_expandable_header;
    }

    public void setExpandableHeaderListener(PSExpandableHeaderListener listener) {
        // Guarded because the button is bound in initViewVariables. A null listener hides the plus
        // button and silences its callback.
        if (mImageButton != null) mImageButton.setVisibility(listener != null ? View.VISIBLE : View.GONE);
        mListener = listener;
    }

    public void setTitle(String title) {
        mTextViewTitle.setText(title);
    }

    public void setSubtitle(String subtitle) {
        mTextViewSubtitle.setText(subtitle);
    }

    public void setTitle(int resId) {
        mTextViewTitle.setText(resId);
    }

    public void setSubtitle(int resId) {
        mTextViewSubtitle.setText(resId);
    }

    private boolean mExpanded = false;

    public void setExpanded(boolean expanded) {
        // Requests that match the current state do nothing, so repeated calls never re-post the
        // scroll check.
        if (mExpanded == expanded) {
            return;
        }

        mExpanded = expanded;
        if (mExpanded) {
            mFrameLayoutContent.setVisibility(View.VISIBLE);
            this.mImageView.setImageResource(R.drawable.ic_arrows_bottom);
            if (mScrollContainer != null) {
                // Posted so the check runs after the newly visible content is laid out.
                // getGlobalVisibleRect returns false when no part is on screen, and a visible
                // height that differs from getHeight means the header is clipped; either case
                // scrolls.
                mScrollContainer.post(() -> {
                    Rect rect = new Rect();
                    boolean globalVis = PSExpandableHeader.this.getGlobalVisibleRect(rect);
                    if (!globalVis || PSExpandableHeader.this.getHeight() != rect.height()) {
                        scrollToView();
                    }
                });
            }
        } else {
            mFrameLayoutContent.setVisibility(View.GONE);
            this.mImageView.setImageResource(R.drawable.ic_arrow_bottom_hid);
        }
    }

    public void setScrollContainer(NestedScrollView container) {
        mScrollContainer = container;
    }

    public boolean getExpanded() {
        return mExpanded;
    }

    public void setExpandableView(View view) {
        this.mImageView.setVisibility(View.VISIBLE);
        mFrameLayoutContent.removeAllViews();
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // A View can have only one parent, and addView throws if it already has one, so the view
        // is detached from its previous parent first.
        if(view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }

        mFrameLayoutContent.addView(view);
    }

    public void removeExpandableView() {
        this.mImageView.setVisibility(View.GONE);
        // Collapsing before emptying resets the arrow drawable; if the header is already
        // collapsed, setExpanded returns at once.
        setExpanded(false);
        mFrameLayoutContent.removeAllViews();
    }

    private void scrollToView() {
        if (mScrollContainer == null) {
            return;
        }

        final Rect offsetViewBounds = new Rect();
        // offset of this view inside the scroll container
        getDeepChildOffset(this.getParent(), this, offsetViewBounds);

        mScrollContainer.post(() -> mScrollContainer.smoothScrollTo(0, offsetViewBounds.bottom));
    }

    /**
     * Walks up from this view, adding each child's top, until it reaches mScrollContainer, so that
     * container must be an ancestor. The bottom value becomes the scroll position that lines up
     * this view's bottom with the container's bottom, falling back to top. Example: top 800,
     * height 300 and container 600 give 500. Height 900 gives 1100, which exceeds 800, so 800 is
     * used. Top 100 with height 200 gives -300, so 100 is used.
     */
    private void getDeepChildOffset(final ViewParent parent, final View child, final Rect accumulatedOffset) {
        ViewGroup parentGroup = (ViewGroup) parent;
        accumulatedOffset.top += child.getTop();

        if (parentGroup.equals(mScrollContainer) ) {
            accumulatedOffset.bottom = accumulatedOffset.top + getHeight() - mScrollContainer.getHeight();
            if (accumulatedOffset.bottom <= 0 || accumulatedOffset.bottom > accumulatedOffset.top)  {
                accumulatedOffset.bottom = accumulatedOffset.top;
            }
        } else {
            getDeepChildOffset(parentGroup.getParent(), parentGroup, accumulatedOffset);
        }
    }
}
