package ru.zalmevia.mobile.patient.utils;

import io.reactivex.disposables.Disposable;

/**
 * Disposes a subscription that may be null or already disposed.
 */
public final class RxHelper {

    private RxHelper() {
    }

    public static void dispose(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
}
