/*
 * A vertical tab bar whose main row holds at most MAX_ITEM_COUNT slots. When a sixth item arrives,
 * the fifth and every later item move to a detached top row, and a More item takes the last main
 * slot. More toggles the top row in and out of the bar. Each item is wrapped in an equal-weight
 * FrameLayout, and its activation listener keeps one active item and refreshes More. While the top
 * row is closed, More shows the summed overflow counters and is highlighted when the active item
 * sits in the top row. In tbmActionBar mode, the side padding of the main row depends on how many
 * of its frames are visible.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import ru.zalmevia.mobile.patient.R;

public class PSTabBar extends LinearLayout {

    public enum BarMode {

        tmbTabBar,
        tbmActionBar
    }

    private LinearLayout mMainContainer;
    private LinearLayout mTopContainer;
    private PSTabBarItem mMoreButton;
    private boolean mIsOpened;
    private PSTabBarItem mActiveButton;
    /**
     * In the default mode, resizeButtons returns without changing padding.
     */
    private BarMode mBarMode = BarMode.tmbTabBar;
    /**
     * Counts main-row slots, including the More slot once items overflow.
     */
    private final int MAX_ITEM_COUNT = 5;

    public PSTabBar( Context context ) {

        this( context, null );
    }

    public PSTabBar( Context context, AttributeSet attrs ) {

        this( context, attrs, 0 );
    }

    public PSTabBar( Context context, AttributeSet attrs, int defStyle ) {

        super( context, attrs, defStyle );
        init();
    }

    public void addButton( final PSTabBarItem button ) {

        FrameLayout buttonFrame = wrapButton( button );
        // The previous active item is switched off before the new one is recorded; switching it
        // off does not re-enter this listener, because setActive(false) never calls it.
        button.setActivationListener( new PSTabBarItem.ActivationListener() {
            @Override
            public void onActivated() {

                if( mActiveButton != null ) {

                    mActiveButton.setActive( false );
                }
                mActiveButton = button;
                updateMoreButton();
            }
        } );
        // Runs once, when the sixth item arrives. Items 1 to 5 fill the main row. The sixth call
        // moves item 5's frame into the top row and adds More, leaving 4 items plus More in the
        // main row. Item 6 and later items then go to the top row.
        if( mMainContainer.getChildCount() == MAX_ITEM_COUNT && mMoreButton.getParent() == null ) {

            View lastButtonFrame = mMainContainer.getChildAt( MAX_ITEM_COUNT - 1 );
            mMainContainer.removeView( lastButtonFrame );
            mTopContainer.addView( lastButtonFrame );
            addMoreButton();
        }
        if( mMainContainer.getChildCount() < MAX_ITEM_COUNT ) {

            mMainContainer.addView( buttonFrame );
        } else {

            mTopContainer.addView( buttonFrame );
            // An overflow item that is already active when added becomes the bar's active item
            // without its listener running.
            if( button.isActive() ) {

                mActiveButton = button;
            }
        }
        resizeButtons();
        updateMoreButton();
    }

    /**
     * The wrapping frame is hidden rather than the item, so its weighted slot collapses; a null
     * item is ignored.
     */
    public void hideButton( PSTabBarItem item ) {

        if( item == null ) {
            return;
        }
        setVisibleButton( item, GONE );
        resizeButtons();
    }

    public void showButton( PSTabBarItem item ) {

        if( item == null ) {
            return;
        }
        setVisibleButton( item, VISIBLE );
        resizeButtons();
    }

    public boolean isOpened() {

        return mIsOpened;
    }

    public PSTabBarItem getActive() {

        return mActiveButton;
    }

    public void setBarMode( BarMode barMode ) {

        mBarMode = barMode;
    }

    public BarMode getBarMode() {

        return mBarMode;
    }

    /**
     * Applies the same padding rule as resizeButtons, but for a count the caller supplies and
     * regardless of bar mode: exactly 2 gives the side margin, and any other count gives zero.
     */
    public void setActionBarMode( int countItemMode ) {

        if( mMainContainer != null ) {

            switch( countItemMode ) {
                case 2:
                    int margin = getContext().getResources().getDimensionPixelSize( R.dimen.tabbar_actionbar_mode_margin_2_buttons );
                    mMainContainer.setPadding( margin, mMainContainer.getPaddingTop(), margin, mMainContainer.getPaddingBottom() );
                    break;
                default:
                    mMainContainer.setPadding( 0, mMainContainer.getPaddingTop(), 0, mMainContainer.getPaddingBottom() );
                    break;
            }
        }
    }

    private void init() {

        LayoutInflater layoutInflater = LayoutInflater.from( getContext() );
        layoutInflater.inflate( R.layout.tab_bar_container, this, true );

        setOrientation( LinearLayout.VERTICAL );
        setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );

        // Appearing takes 200 ms, disappearing 50 ms and other changes 100 ms. Appearing and
        // change-on-disappear have no delay, so the top row shows at once on toggle.
        LayoutTransition lt1 = new LayoutTransition();
        lt1.setDuration( 100 );
        lt1.setDuration( LayoutTransition.APPEARING, 200 );
        lt1.setDuration( LayoutTransition.DISAPPEARING, 50 );
        lt1.setStartDelay( LayoutTransition.APPEARING, 0 );
        lt1.setStartDelay( LayoutTransition.CHANGE_DISAPPEARING, 0 );
        setLayoutTransition( lt1 );

        // Фон
        setBackgroundColor( Color.WHITE );

        // Тень
        float elevation = 8 * getResources().getDisplayMetrics().density;
        ViewCompat.setElevation( this, elevation );

        // Touches are not split across children, so two tab buttons cannot receive presses at the
        // same time.
        this.setMotionEventSplittingEnabled( false );

        mMainContainer = (LinearLayout) findViewById( R.id.tab_bar_main_container );
        // Inflated without a parent, so the top row stays out of the bar until toggle inserts it.
        // A weight sum of 5 keeps each weight-1 frame at one fifth of the width even with fewer
        // items, aligned left.
        mTopContainer =
            (LinearLayout) LayoutInflater.from( getContext() ).inflate( R.layout.tab_bar_buttons_container, null );
        mTopContainer.setWeightSum( MAX_ITEM_COUNT );
        mTopContainer.setGravity( Gravity.LEFT );

        // Привелегированая "кнопка"
        setClickable( true );
        // Built with a null counter, so no badge at first; it has no activation listener, and a
        // click only toggles the top row.
        mMoreButton = new PSTabBarItem(
            getContext(),
            getContext().getString( R.string.tabbar_more ),
            R.drawable.ic_more_tapbar,
            R.drawable.ic_more_tapbar_active,
            null );
        mMoreButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {

                toggle();
            }
        } );
    }

    private FrameLayout wrapButton( PSTabBarItem button ) {

        final FrameLayout buttonFrame = new FrameLayout( getContext() );
        // Zero width with weight 1 gives each frame an equal share of its row.
        buttonFrame.setLayoutParams(
            new LinearLayout.LayoutParams( 0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1 ) );

        buttonFrame.addView( button );

        return buttonFrame;
    }

    private void addMoreButton() {

        final FrameLayout moreButtonFrame = wrapButton( mMoreButton );

        mMainContainer.addView( moreButtonFrame );
    }

    /**
     * Opening inserts the top row at index 1, after the bar's first child, and returns the new
     * opened state.
     */
    private boolean toggle() {

        if( !isOpened() ) {

            mIsOpened = true;
            addView( mTopContainer, 1 );
            updateMoreButton();
            return true;

        } else {

            removeView( mTopContainer );
            mIsOpened = false;
            updateMoreButton();
            return false;
        }
    }

    private void setVisibleButton( PSTabBarItem item, int state ) {

        ViewParent parent = item.getParent();
        if( parent == null ) {
            return;
        }
        // Acts only when the direct parent is exactly FrameLayout, as produced by wrapButton;
        // items not yet added are ignored.
        if( !parent.getClass().equals( FrameLayout.class ) ) {
            return;
        }
        FrameLayout frame = (FrameLayout) parent;
        frame.setVisibility( state );
    }

    /**
     * Counts visible main-row frames, including the More frame.
     */
    private int getCountVisibleButtons() {

        int countViewButtons = 0;
        for( int i = 0; i < mMainContainer.getChildCount(); i++ ) {

            View button = mMainContainer.getChildAt( i );
            if( button.getVisibility() == VISIBLE ) {
                countViewButtons++;
            }
        }
        return countViewButtons;
    }

    /**
     * In tbmActionBar mode, exactly two visible frames get the side margin on both sides and any
     * other count gets zero; top and bottom padding are kept.
     */
    private void resizeButtons() {

        if( mBarMode == BarMode.tmbTabBar ) {
            return;
        }

        if( mMainContainer != null ) {

            switch ( getCountVisibleButtons() ) {
                case 2:
                    int margin = getContext().getResources().getDimensionPixelSize( R.dimen.tabbar_actionbar_mode_margin_2_buttons );
                    mMainContainer.setPadding( margin, mMainContainer.getPaddingTop(), margin, mMainContainer.getPaddingBottom() );
                    break;
                default:
                    mMainContainer.setPadding( 0, mMainContainer.getPaddingTop(), 0, mMainContainer.getPaddingBottom() );
                    break;
            }
        }
    }

    /**
     * While closed, More shows the sum of the overflow counters (null counts as nothing) and is
     * highlighted only if the active item sits in the top row. Opening removes both.
     */
    public void updateMoreButton() {

        if( !isOpened() ) {

            int counter = 0;

            for( int i = 0; i < mTopContainer.getChildCount(); i++ ) {

                // Each top-row child is a frame from wrapButton whose first child is the item; for
                // example, counters 3, null and 2 give More a counter of 5.
                PSTabBarItem button = (PSTabBarItem) ( (FrameLayout) mTopContainer.getChildAt( i ) ).getChildAt( 0 );
                if( button.getCounter() != null ) {

                    counter += button.getCounter();
                }
            }
            mMoreButton.setCounter( counter );
            // The item's grandparent is the row that holds its frame.
            if( mActiveButton != null && mActiveButton.getParent().getParent() == mTopContainer ) {

                mMoreButton.setActive( true );
            } else {

                mMoreButton.setActive( false );
            }
        } else {

            mMoreButton.setActive( false );
            // A null counter hides the badge while the top row is open.
            mMoreButton.setCounter( null );
        }
    }
}
