package ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import ru.zalmevia.mobile.patient.R;

/**
 * Replaces the action bar title with a search field (R.layout.view_search_action_bar, whose
 * EditText is R.id.search_editTextView) and gives it back.
 */
public class PSSearchUtils {

    /**
     * The calls of the search bar. Each method does nothing here.
     */
    public static class ActionBarEventListener {
        public void onShowBar() {
        }

        public void onHideBar() {
        }

        public void onSearch() {
        }
    }

    /**
     * Also passes the typed text: onSearch(String) on the keyboard search action and
     * onSearchTextChanged(String) on every change.
     */
    public static class ActionBarEventListenerEx extends ActionBarEventListener {
        public void onSearch(String search) {
        }

        public void onSearchTextChanged(String search) {
        }
    }

    /**
     * The keyboard search action calls listener.onSearch(). The custom view is already set when
     * listener.onShowBar() runs.
     */
    public static void showSearchBar(Activity activity, ActionBar actionBar, ActionBarEventListener listener) {
        EditText searchField = setSearchView(actionBar);
        searchField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            PSCommonUtils.hideSoftKeyboard(activity);
            listener.onSearch();
            return true;
        });
        listener.onShowBar();
        focus(activity, searchField);
    }

    /**
     * The field gets the hint hintResId. The menu icon shows delete while text is typed and search
     * while the field is empty.
     */
    public static void showSearchBar(Activity activity, ActionBar actionBar, MenuItem searchMenuItem, int hintResId,
                                     ActionBarEventListenerEx listener) {
        EditText searchField = setSearchView(actionBar);
        searchField.setHint(hintResId);
        searchField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            PSCommonUtils.hideSoftKeyboard(activity);
            listener.onSearch(searchField.getText().toString());
            return true;
        });
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                searchMenuItem.setIcon(s.length() == 0 ? R.drawable.ic_search_nav : R.drawable.ic_delete_nav);
                listener.onSearchTextChanged(s.toString());
            }
        });
        searchMenuItem.setIcon(R.drawable.ic_search_nav);
        listener.onShowBar();
        focus(activity, searchField);
    }

    /**
     * Gives the title back. A non-null listener gets onHideBar().
     */
    public static void hideSearchBar(Activity activity, ActionBar actionBar, ActionBarEventListener listener) {
        PSCommonUtils.hideSoftKeyboard(activity);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        if (listener != null) {
            listener.onHideBar();
        }
    }

    public static void doClearSearchBarHasText(ActionBar actionBar) {
        EditText searchField = actionBar.getCustomView().findViewById(R.id.search_editTextView);
        searchField.setText("");
    }

    private static EditText setSearchView(ActionBar actionBar) {
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.view_search_action_bar);
        EditText searchField = actionBar.getCustomView().findViewById(R.id.search_editTextView);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        return searchField;
    }

    private static void focus(Activity activity, EditText searchField) {
        searchField.requestFocus();
        PSCommonUtils.showSoftInput(activity, searchField);
    }
}
