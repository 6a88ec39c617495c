/*
 * A link item without an icon and with a medium left margin on its header content, which can show
 * a stored placeholder plainly and later re-show it accented. setContentPlaceHolder stores the
 * value and shows it through the parent, skipping the accent. Both setContent variants accent the
 * content.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.util.AttributeSet;

import ru.zalmevia.mobile.patient.R;

public class PSStateLinkItem extends PSLinkItem {

    private String contentPlaceHolder;

    public PSStateLinkItem( Context context ) {

        super( context );
        init();
    }

    public PSStateLinkItem( Context context, AttributeSet attrs ) {

        super( context, attrs );
        init();
    }

    public PSStateLinkItem( Context context, AttributeSet attrs, int defStyleAttr ) {

        super( context, attrs, defStyleAttr );
        init();
    }

    private void init() {

        hideIcon();
        setContainerHeaderContentMargin( getResources().getDimensionPixelSize( R.dimen.layout_margin_medium ), 0, 0, 0 );
    }

    public void setContentPlaceHolder( final String value ) {

        this.contentPlaceHolder = value;

        // Calls the parent directly, so the placeholder is shown without setAccentContent.
        super.setContent( value );

    }

    /**
     * Re-shows the stored placeholder (null if none was set) with accent styling and also accents
     * the header.
     */
    public void setContent() {

        setContent( contentPlaceHolder );
        setAccentHeader();
    }

    @Override
    public void setContent( String value ) {

        super.setContent( value );
        setAccentContent();
    }

}
