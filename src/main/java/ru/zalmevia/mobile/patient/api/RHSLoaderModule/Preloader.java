package ru.zalmevia.mobile.patient.api.RHSLoaderModule;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import java.lang.reflect.InvocationTargetException;

import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;
import ru.zalmevia.mobile.patient.api.RHSHttp.AsyncTaskBase;
import ru.zalmevia.mobile.patient.api.RHSLoaderModule.Events.OnDialogCancelListener;

/**
 * Holds at most one loader. A new one is not created while the current one is showing.
 */
public class Preloader {

    /**
     * -1 means no request owns the loader. die() dismisses only while the value is -1.
     */
    private int mPreloaderId = -1;

    private ILoader mInstance;
    private Context mContext;

    //Флаг отключающий центральное управление лоадерами
    private boolean mIsHandControl;

    // SETTERS

    /**
     * Флаг ручного управления. Если его установить, то основной таск не будет зависить от
     * событий AsyncTask Http клиента.
     */
    public void setIsHandControl(boolean isHandControl) {
        mIsHandControl = isHandControl;
    }


    // GETTERS

    public boolean isHandControl() {
        return mIsHandControl;
    }

    public boolean isShowing() {
        return mInstance != null ? mInstance.isShowing() : false;
    }


    /**
     * Фабрика создания прелоадера
     */
    public void show(Context context, Boolean isCancelable, final AsyncTaskBase currentTask) {
        // Under hand control, automatic show requests from HTTP tasks are ignored. showDialog
        // turns hand control on.
        if (isHandControl())
            return;

        mPreloaderId = -1;
        this.mContext = context;

        Class loaderClass = RHSConfiguration.getLoaderClass();
        if (loaderClass == null || mContext == null)
            return;

        if (mInstance != null && mInstance.isShowing())
            return;

        try {
            // Reflection failures are only logged, and then no loader is shown.
            mInstance = (ILoader)loaderClass.getDeclaredConstructor(Context.class).newInstance(mContext);

            mInstance.setIndeterminate(true);
            mInstance.setCancellable(isCancelable);

            if (currentTask != null)
                mInstance.setOnDialogCancelListener(new OnDialogCancelListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface) {

                        // Cancelling the dialog cancels the task it was shown for.
                        currentTask.cancelTask();
                    }
                });

            // показываем только если активность ещё не завершается
            if (mContext != null) {
                if (mContext instanceof Activity) {
                    if (!((Activity) mContext).isFinishing() && !((Activity) mContext).isDestroyed())
                        mInstance.show();
                } else mInstance.show();
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Заускает loader с учетом проверок на возможность его показать
     */
    public void showDialog(Context context) {
        mPreloaderId = -1;
        // Set before any check, so even when nothing gets shown, later show() calls are ignored
        // until die() clears it.
        setIsHandControl(true);

        Class loaderClass = RHSConfiguration.getLoaderClass();
        if (loaderClass == null || context == null)
            return;

        if (!getCheckerForFinished(context))
            return;

        if (mInstance != null && mInstance.isShowing())
            return;

        try {
            this.mContext = context;
            mInstance = (ILoader)loaderClass.getDeclaredConstructor(Context.class).newInstance(context);
            mInstance.setIndeterminate(true);
            mInstance.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Запускает loader с защитой, в случае наложения операций
     */
    public void showDialog(Context context, int requestId) {
        showDialog(context);

        // Assigned even if showDialog returned early. Only die() with this same id releases the
        // loader.
        mPreloaderId = requestId;
    }

    /**
     * Останавливает loader с учетом защиты.
     * Если после старта loaderа было запущено еще несколько операций, то loader
     * не будет гаситься, пока не будут завершены запущенные операции
     * @param requestId id AsyncTask , который запускался до нее
     */
    public void die(int requestId) {
        // For example, after showDialog(ctx, 5), die(7) keeps the loader while die(5) resets the
        // id and dismisses.
        if (requestId == mPreloaderId)
            mPreloaderId = -1;

        die();
    }

    /**
     * Останавливает loader с учетом протекции при ручном управлении
     */
    public void die() {
        if (mInstance != null && mPreloaderId == -1) {
            // Cleared first because doSafeDismiss refuses to dismiss under hand control.
            setIsHandControl(false);
            doSafeDismiss();
        }
    }

    /**
     * Останавливает loader с учетом протекции при ручном управлении
     */
    public void dismiss() {
        // Does nothing under hand control; such loaders are closed through die().
        doSafeDismiss();
    }

    private void doSafeDismiss() {
        boolean canDismiss = getCheckerForFinished(mContext);
        if (mInstance != null && !isHandControl() && mInstance.isShowing() && canDismiss)
            mInstance.dismiss();
    }

    private boolean getCheckerForFinished(Context context) {
        boolean canDismiss = true;
        // A null or non-Activity context always counts as usable.
        if (context != null && context instanceof Activity) {
            Activity activity = (Activity)context;
            if (activity.isFinishing() || activity.isDestroyed())
                canDismiss = false;
        }

        return canDismiss;
    }
}
