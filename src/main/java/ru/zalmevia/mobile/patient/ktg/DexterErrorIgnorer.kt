package ru.zalmevia.mobile.patient.ktg

import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionRequestErrorListener

/**
 * Обработчик ошибок Dexter: ошибки не прерывают работу, а только записываются в лог.
 */
internal object DexterErrorIgnorer : PermissionRequestErrorListener {
    /**
     * Delegates to DexterErrorLogger, so both listeners log in the same way.
     */
    override fun onError(error: DexterError) = DexterErrorLogger.onError(error)
}
