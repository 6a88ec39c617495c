/*
 * A single tab button built from tab_bar_item, with an icon, a title and a numeric badge. It keeps
 * a normal and an active icon id. setActive swaps the icon and title colour, and on activation it
 * first notifies the listener, through which PSTabBar keeps a single active item. The badge
 * appears only for positive counters, but the raw counter is kept for getCounter.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils;

public class PSTabBarItem extends FrameLayout {

    private ImageView mIcon;
    private TextView mTitle;
    private TextView mBadge;
    private boolean mIsActive;
    /**
     * Null means no counter; a zero or negative value is still stored and returned, although no
     * badge is shown.
     */
    private Integer mCounter;
    private PSTabBarItem.ActivationListener mListener;
    private int mIconRes;
    private int mActiveIconRes;

    public interface ActivationListener {

        void onActivated();
    }

    /**
     * The counter may be null; the icon is drawn before the icon ids are stored, and the ids only
     * matter for later setActive calls.
     */
    public PSTabBarItem( Context context, String title, int icon, int activeIcon, Integer counter ) {

        this( context );
        setTitle( title );
        setIcon( icon );
        setCounter( counter );
        mIconRes = icon;
        mActiveIconRes = activeIcon;
    }

    public PSTabBarItem( Context context, String title, int icon ) {

        this( context );
        setTitle( title );
        setIcon( icon );
        mIconRes = icon;
        // Both states use the same icon, so activation changes only the title colour.
        mActiveIconRes = icon;
    }

    public PSTabBarItem( Context context ) {

        this( context, null );
    }

    public PSTabBarItem( Context context, AttributeSet attrs ) {

        this( context, attrs, 0 );
    }

    public PSTabBarItem( Context context, AttributeSet attrs, int defStyle ) {

        super( context, attrs, defStyle );

        init();
    }

    public void setTitle( String title ) {

        mTitle.setText( title );
    }

    public void setIcon( int icon ) {

        mIcon.setImageResource( icon );
    }

    public void setCounter( Integer counter ) {

        mCounter = counter;
        // For example, 7 shows "7", while null, 0 or -1 hide the badge.
        if( counter != null && counter > 0 ) {

            mBadge.setVisibility( VISIBLE );
            mBadge.setText( String.valueOf( counter ) );
        } else {
            mBadge.setVisibility( GONE );
        }
    }

    public void setActive( boolean active ) {

        if( active ) {
            // The listener runs before this item's own icon and flag change. When the
            // already-active item is activated again, the bar switches it off first and the lines
            // below then switch it back on.
            if( mListener != null ) {

                mListener.onActivated();
            }
            setIcon( mActiveIconRes );
            mTitle.setTextColor( getContext().getResources().getColor( R.color.tabBarButtonSelectedTextColor ) );

        } else {
            setIcon( mIconRes );
            mTitle.setTextColor( getContext().getResources().getColor( R.color.tabBarButtonTextColor ) );
        }
        // Set last, so the listener still sees the old state through isActive.
        mIsActive = active;
    }

    public boolean isActive() {

        return mIsActive;
    }

    public Integer getCounter() {

        return mCounter;
    }

    public void setActivationListener( PSTabBarItem.ActivationListener listener ) {

        mListener = listener;
    }

    public void disable() {

        this.setEnabled( false );
        // A disabled item is drawn at half opacity, and enable restores full opacity.
        setAlpha( 0.5f );
    }

    public void enable() {

        this.setEnabled( true );
        setAlpha( 1f );
    }

    private void init() {

        LayoutInflater layoutInflater = LayoutInflater.from( getContext() );
        layoutInflater.inflate( R.layout.tab_bar_item, this, true );

        // Wraps its width and fills its frame's height, centred horizontally in the frame.
        FrameLayout.LayoutParams frameLayoutParams =
            new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT );
        frameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        setLayoutParams( frameLayoutParams );

        // 80 dp is converted to pixels as the minimum width.
        setMinimumWidth( PSCommonUtils.convertDpToPixels( 80 ) );

        mIcon = (ImageView) findViewById( R.id.tab_bar_item_icon );
        mTitle = (TextView) findViewById( R.id.tab_bar_item_title );
        mBadge = (TextView) findViewById( R.id.tab_bar_item_badge );
    }
}
