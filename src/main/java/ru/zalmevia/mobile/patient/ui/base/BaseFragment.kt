package ru.zalmevia.mobile.patient.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Базовый класс для фрагментов, визуальная часть которых создаётся один раз.
 *
 * При пересоздании такого фрагмента в [onCreateView] возвращается закешированная вьюшка,
 * а [onRootViewCreated] вызывается только при первом создании.
 */
@Deprecated(message = "experimental")
internal abstract class BaseFragment : Fragment() {

    private var rootViewInitialized = false

    private var rootView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The view is built only on the first call; later calls return the same instance, so state
        // set on it survives view re-creation.
        if (rootView == null) {
            rootView = onCreateRootView(inflater, container, savedInstanceState)
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The flag makes onRootViewCreated run once per fragment instance, although onViewCreated
        // runs on every view re-creation with the cached view.
        if (!rootViewInitialized) {
            onRootViewCreated(view, savedInstanceState)
            rootViewInitialized = true
        }
    }

    abstract fun onCreateRootView(inflater: LayoutInflater, container: ViewGroup?,
                                  savedInstanceState: Bundle?): View

    abstract fun onRootViewCreated(view: View, savedInstanceState: Bundle?)
}
