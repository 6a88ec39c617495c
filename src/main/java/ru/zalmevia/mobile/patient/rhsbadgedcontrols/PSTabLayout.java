/*
 * Builds a horizontal strip of equal-width tabs, each with a title, an optional icon and a badge,
 * with thin vertical dividers between them. Two structures must stay in step: mTabs gives the
 * logical position used by selectTab, getTab and the listener, while mItemsContainer holds the
 * views, with a divider before every tab except the first. The first tab added is selected
 * automatically. Clicks select a tab through selectTab. Removing the selected tab moves the
 * selection to a neighbouring tab.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import ru.zalmevia.mobile.patient.R;

public class PSTabLayout extends LinearLayout{

    /**
     * Receives the position of the newly selected tab. It is called from selectTab, so the
     * automatic first selection and the reselection after a removal fire it too, not only clicks.
     */
    public interface OnTabChangedListener {
        void onChanged(int position);
    }

    private OnTabChangedListener mTabChangedListener;

    private TabItem mSelectedTab;
    private List<TabItem> mTabs;
    private LinearLayout mItemsContainer;


    public PSTabLayout(Context context) {
        this(context, null);
    }

    public PSTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PSTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    /**
     * An iconId of -1 means no icon: the tab then hides its image area and uses its second badge
     * view.
     */
    public void addTab(@StringRes int title, @DrawableRes int iconId) {
        addTab(new TabItem(getContext(), getContext().getString(title),
                iconId != -1 ? ContextCompat.getDrawable(getContext(), iconId) : null));
    }

    public void addTab(@StringRes int titleId) {
        addTab(titleId, -1);
    }

    /**
     * Positions past the end give null from getTab, which removeTab ignores, so nothing happens.
     */
    public void removeTab(int position) {
        removeTab(getTab(position));
    }

    public void setTabChangedListener(OnTabChangedListener tabChangedListener) {
        mTabChangedListener = tabChangedListener;
    }

    public void selectTab(int position) {
        // The old tab is unmarked before the new one is marked, so only one tab looks selected.
        // Selecting the current position again still notifies the listener.
        if (position < mTabs.size()) {
            mSelectedTab.setSelected(false);
            mSelectedTab = mTabs.get(position);
            mSelectedTab.setSelected(true);

            if (mTabChangedListener != null) {
                mTabChangedListener.onChanged(position);
            }
        }
    }

    public TabItem getTab(int position) {
        return position < mTabs.size()
                ? mTabs.get(position)
                : null;
    }

    private void init() {
        ViewGroup.LayoutParams params;

        // инициализируем вью
        setOrientation(LinearLayout.VERTICAL);
        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);

        // создаем контейнер, куда будут добавлятся сами вкладки (слева направо по порядку)
        mItemsContainer = new LinearLayout(getContext());
        mItemsContainer.setOrientation(LinearLayout.HORIZONTAL);
        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) getContext().getResources().getDimension(R.dimen.tab_layout_height));
        mItemsContainer.setLayoutParams(params);
        mItemsContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tabLayoutBackgroundColor));
        addView(mItemsContainer);

        setBackgroundColor(Color.TRANSPARENT);

        // создаем список вкладок (для работы, в основном)
        mTabs = new ArrayList<>();
    }

    private void addTab(final TabItem tabItem) {
        mTabs.add(tabItem);

        // Every tab after the first is preceded by a divider, so the children run tab, divider,
        // tab; removeTab relies on this. The divider's width comes from a separator dimension and
        // its height fills the strip, which gives a vertical line.
        if (mTabs.size() > 1) {
            View separator = new View(getContext());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    getContext().getResources().getDimensionPixelSize(R.dimen.request_item_separator_height),
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            separator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.fileDividerColor));
            separator.setLayoutParams(params);
            mItemsContainer.addView(separator);
        }

        // mSelectedTab is set before selectTab(0) because selectTab unmarks the previous selection
        // first. This also notifies the listener with position 0.
        if (mSelectedTab == null) {
            mSelectedTab = tabItem;
            selectTab(0);
        }

        tabItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the selected tab does nothing. The position is looked up at click time,
                // so it stays correct after earlier tabs are removed.
                if (mSelectedTab != tabItem) {
                    int position = mTabs.indexOf(tabItem);
                    selectTab(position);
                }
            }
        });

        mItemsContainer.addView(tabItem);
    }

    private void removeTab(TabItem tabItem) {
        if (tabItem != null) {
            int position = mTabs.indexOf(tabItem);
            int childIndex = mItemsContainer.indexOfChild(tabItem);
            mTabs.remove(tabItem);
            mItemsContainer.removeView(tabItem);
            // убираем разделитель, стоявший рядом с вкладкой
            if (childIndex > 0) {
                // Example with children tab0, divider, tab1, divider, tab2: removing tab1 at index
                // 2 leaves tab0, divider, divider, tab2, and index 1 is dropped. Removing tab0 at
                // index 0 shifts the next divider to index 0, which the branch below removes.
                mItemsContainer.removeViewAt(childIndex - 1);
            } else if (childIndex == 0 && mItemsContainer.getChildCount() > 0) {
                mItemsContainer.removeViewAt(0);
            }
            if (mSelectedTab == tabItem) {
                mSelectedTab = null;
                if (!mTabs.isEmpty()) {
                    // The removed position now holds the following tab. Clamping to size - 1
                    // handles removal of the last tab: removing position 2 of 3 selects position
                    // 1. mSelectedTab is set first, so selectTab re-marks it and notifies the
                    // listener.
                    int newPosition = Math.min(Math.max(position, 0), mTabs.size() - 1);
                    mSelectedTab = mTabs.get(newPosition);
                    selectTab(newPosition);
                }
            }
        }
    }

    /**
     * One tab view, inflated from tab_layout_item and given an equal share of the strip's width.
     */
    public class TabItem extends FrameLayout {

        private Space space1;
        private Space space2;
        private FrameLayout mFrameLayoutImage;
        private ImageView mIcon;
        private TextView mTitle;
        private View mTabItemBg;
        private ImageView mBadgeIv;

        private final int ANIMATION_DURATION = 200;

        public TabItem(Context context) {
            super(context);
        }

        public TabItem(Context context, String title, Drawable icon) {
            super(context);
            init(title, icon);
        }

        public void init(String title, Drawable icon) {
            LinearLayout.LayoutParams params;

            // инициализируем сам лейаут с его компонентами
            LayoutInflater.from(getContext()).inflate(R.layout.tab_layout_item, this, true);
            params = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1; // нужно, чтоб все вкладки занимали одинаково
            setLayoutParams(params);

            space1 = (Space) findViewById(R.id.space1);
            space2 = (Space) findViewById(R.id.space2);

            mFrameLayoutImage = (FrameLayout) findViewById(R.id.frameLayoutImage);
            mIcon = (ImageView) findViewById(R.id.tab_item_icon);
            mTitle = (TextView) findViewById(R.id.tab_item_title);
            mTabItemBg = findViewById(R.id.tab_item_bg);
            // With an icon, the badge inside the icon frame is used. Without one, the frame is
            // hidden, the alternate badge view is used and the two spacers are shown.
            if (icon != null) {
                mIcon.setImageDrawable(icon);
                mBadgeIv = (ImageView) findViewById(R.id.ivBadge);
            }
            else {
                mFrameLayoutImage.setVisibility(View.GONE);
                mBadgeIv = (ImageView) findViewById(R.id.ivBadge2);
                space1.setVisibility(View.VISIBLE);
                space2.setVisibility(View.VISIBLE);
            }
            mTitle.setText(title);
            setSelected(false);
        }

        @Override
        public void setSelected(boolean selected) {
            mTitle.setSelected(selected);
            mTabItemBg.setSelected(selected);
        }

        public void setHasEvents(boolean hasEvents) {
            // Acts only when the requested state differs from the badge's current visibility, so
            // repeated calls don't replay the animation.
            if (hasEvents != (mBadgeIv.getVisibility() == VISIBLE)) {
                mBadgeIv.setVisibility(hasEvents ? VISIBLE : GONE);
                animateBadge(hasEvents);
            }
        }

        private void animateBadge(boolean hasEvents) {
            // Showing grows the badge from 0 to full size and hiding shrinks it to 0, both
            // pivoting on the badge's centre.
            float fromToScale = hasEvents ? 0 : 1f;
            float toToScale = hasEvents ? 1f : 0;
            ScaleAnimation animation = new ScaleAnimation(
                    fromToScale, toToScale, fromToScale, toToScale,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(ANIMATION_DURATION);
            animation.setFillAfter(false);

            mBadgeIv.startAnimation(animation);
        }
    }

}
