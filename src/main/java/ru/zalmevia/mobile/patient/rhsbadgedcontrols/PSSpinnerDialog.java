/*
 * A progress dialog with a transparent, undimmed window and a tinted indeterminate spinner, usable
 * through the ILoader interface. Two independent cancel callbacks can be registered, one of the
 * ILoader event type and one of the local interface. onCreate installs a single cancel relay that
 * calls the local callback first and then the ILoader one, each only if set. onCreate then
 * inflates progress_dialog and colours its spinner.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSLoaderModule.ILoader;

public class PSSpinnerDialog extends ProgressDialog implements ILoader {

    private Context mContext;

    private ru.zalmevia.mobile.patient.api.RHSLoaderModule.Events.OnDialogCancelListener mOnILoaderDialogCancelListener;

    /**
     * Maps the ILoader spelling onto Dialog.setCancelable.
     */
    @Override
    public void setCancellable( boolean cancellable ) {

        super.setCancelable( cancellable );
    }

    @Override
    public void setOnDialogCancelListener( ru.zalmevia.mobile.patient.api.RHSLoaderModule.Events.OnDialogCancelListener listener ) {

        mOnILoaderDialogCancelListener = listener;
    }

    public PSSpinnerDialog( Context context ) {

        super( context );
        // Kept for the colour lookup in onCreate.
        this.mContext = context;
    }

    public PSSpinnerDialog( Context context, int themeResId ) {

        super( context, themeResId );
        this.mContext = context;
    }

    public interface OnDialogCancelListener {

        void onClick( DialogInterface dialogInterface );
    }

    /**
     * Public, so it can also be assigned directly rather than through the setter.
     */
    public OnDialogCancelListener mOnDialogCancelListener;

    /**
     * Регистрация обработчика закрытия диалогового окна
     * @param listener - обработчик закрытия диалогового окна
     */
    public void setOnDialogCancelListener( OnDialogCancelListener listener ) {

        mOnDialogCancelListener = listener;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );

        if( getWindow() != null ) {

            getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
            // Without this flag the screen behind the spinner is not darkened.
            getWindow().clearFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );
        }

        // The dialog's own cancel-listener slot is taken by this relay, so cancel handling should
        // go through the two setter methods.
        setOnCancelListener( new OnCancelListener() {
            @Override
            public void onCancel( DialogInterface dialogInterface ) {

                if( mOnDialogCancelListener != null ) {

                    mOnDialogCancelListener.onClick( dialogInterface );
                }

                if( mOnILoaderDialogCancelListener != null ) {

                    mOnILoaderDialogCancelListener.onClick( dialogInterface );
                }
            }
        } );

        setContentView( R.layout.progress_dialog );

        // The spinner is found inside the ll container; MULTIPLY tints the indeterminate drawable
        // with colorImageViewProgressBar.
        ProgressBar pb = (ProgressBar) ( (LinearLayout) findViewById( R.id.ll ) ).findViewById( R.id.pb );
        pb.getIndeterminateDrawable().setColorFilter( ContextCompat.getColor( mContext, R.color.colorImageViewProgressBar ),
            PorterDuff.Mode.MULTIPLY );
    }
}
