/*
 * Shows the files of one folder in a file manager view, with tag filtering, search in the action
 * bar, multi-select delete and playback of audio files. onCreate fetches the tag dictionary,
 * reusing the cached table when the server answers 304. It then builds the bottom tab bar and
 * checks storage permission before loadFiles asks for the folder's files. setVisibleEmptyView
 * reconciles the "no files" view and the delete button after loads, adds, deletes, tag changes and
 * leaving search. The flags mSearching, mHasQueryText and mDeleteEnabled are shared between the
 * menu, the search bar callbacks, the tag listener and the tab bar buttons.
 */
package ru.zalmevia.mobile.patient;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.zalmevia.mobile.patient.api.RHSControllers.FileController;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSHttp.AsyncTaskBase;
import ru.zalmevia.mobile.patient.api.RHSModels.Request.FilePagingModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Dictionary.DictionaryModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.File.FileInfo;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.network.CifromedAPI;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSAudioBar;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabBar;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabBarItem;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTagControl;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases.DBClass;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases.PSTableDictionary;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.FileGroup;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.PSFile;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.PSFileManager;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCacheHelper;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDialogUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSFileUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSSearchUtils;

public class ActivityFileList extends BaseChooseFileActivity {
    /**
     * Intent extra key under which showActivity passes the folder name that loadFiles requests.
     */
    private static final String EXTRA_FOLDER_NAME = "EXTRA_FOLDER_NAME";
    /**
     * Request code that onPermissionResult matches before starting the folder load.
     */
    private static final int RC_STORAGE_PERMISSIONS = 1278;

    private Context mContext;
    private PSTabBar mTabBar;
    private PSTabBarItem mDeleteButton;
    private PSTabBarItem mAddClearButton;
    private PSAudioBar mAudioBar;

    private PSFileManager mFileManager;
    private View mViewNoFiles;
    private String mFolderName;

    private PSTagControl mTagControl;
    /**
     * True while the screen is in delete-selection mode, where the add button acts as cancel and
     * the delete button confirms removal.
     */
    private boolean mDeleteEnabled;

    private MenuItem mSearchMenuIcon;
    /**
     * Tracks whether the search field holds text, so the search menu icon can act as a clear
     * button.
     */
    private boolean mHasQueryText;
    /**
     * True between the search bar being shown and showDefaultActionBar; it switches
     * setVisibleEmptyView and onBackPressed into search behaviour.
     */
    private boolean mSearching;
    private EditText mSearchField;

    /**
     * Milliseconds the add button stays disabled after a tap.
     */
    private static final long ADD_BUTTON_CLICK_DELAY = 600;

    /**
     * Created lazily and reused, so each call to setDeleteEnabled(false) reattaches the same
     * listener.
     */
    private View.OnClickListener mAddAction;

    private View.OnClickListener mClearAction;

    /**
     * Starts this activity for the given folder; the name may be null, and loadFiles then sends it
     * as it is.
     */
    public static void showActivity(Context context, String folderName) {
        Intent intent = new Intent(context, ActivityFileList.class);
        intent.putExtra(EXTRA_FOLDER_NAME, folderName);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_list);

        // Kept for the dictionary calls below, which need a Context outside the anonymous
        // callbacks.
        mContext = ActivityFileList.this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.medica_card_activity_files_title);

        mFileManager = (PSFileManager) findViewById(R.id.fileManager);
        setActiveFileManager(mFileManager);

        mTagControl = (PSTagControl) findViewById(R.id.tagControl);
        final String tagDictionaryKey = PSCacheHelper.getFileDictionaryTagsKeyForPatient();
        final String tableName = DBClass.getDictionaryTableNameByKey(tagDictionaryKey);
        final String lastModified = DBClass.getDictionaryTableLastModifiedByKey(mContext, tagDictionaryKey);
        // lastModified comes from the local dictionary table, so the server can reply 304 when the
        // tags have not changed since the last fetch.
        CifromedAPI.getInstance(this).FileDictionary().Tags(lastModified, new OnRequestCollectionComplete<DictionaryModel>() {
            @Override
            public void OnSuccess(RHSResponseObject result, ArrayList<DictionaryModel> data) {
                super.OnSuccess(result, data);
                if (result.code == 304) {
                    // Not modified: use the cached tag dictionary
                    PSTableDictionary[] dictionary = PSCacheHelper.getDictionaryTable(ActivityFileList.this, tableName);
                    mTagControl.setValues(dictionary, true);
                    mTagControl.setSelectedIndex(0);
                    mTagsDictionary = dictionary;
                    mFileManager.setTagsDictionary(mTagsDictionary);
                } else {

                    // The new last-modified header is stored so the next request can again be
                    // answered with 304 if nothing changed.
                    String lastModified = result.urlConnection.getHeaderField("last-modified");
                    DBClass.setDictionaryTableLastModifiedByKey(ActivityFileList.this, tagDictionaryKey, lastModified);
                    // putDictionaryTable stores the fresh rows and returns them as the table the
                    // tag control and file manager use.
                    PSTableDictionary[] dictionary = PSCacheHelper.putDictionaryTable(ActivityFileList.this, tableName, data);
                    mTagControl.setValues(dictionary, true);
                    mTagControl.setSelectedIndex(0);
                    mTagsDictionary = dictionary;
                    mFileManager.setTagsDictionary(mTagsDictionary);
                }
            }

            @Override
            public void OnFail(RHSResponseObject result, String errMsg) {
                super.OnFail(result, errMsg);
            }
        });
        mTagControl.setOnPSTagControlListener(new PSTagControl.OnPSTagControlListener() {
            @Override
            public void onItemClicked(PSTableDictionary tableDictionary, int index) {
                // Read before filtering, so that after the tag change the typed query can be
                // applied again on top of the tag filter.
                boolean hasQueryText = mFileManager.hasSeachQuery();
                mFileManager.filterFilesByTag((int) tableDictionary.fk_id);
                // Any tag change leaves delete-selection mode and restores the add button.
                setDeleteEnabled(false);

                boolean isEmptySearch = mFileManager.toggleEmptySearchView();
                // An empty result under a specific tag (index above 0) only hides the delete
                // button; otherwise the full empty-view rules apply.
                if (isEmptySearch && mTagControl.getSelectedIndex() > 0) {
                    mTabBar.hideButton(mDeleteButton);

                } else {
                    setVisibleEmptyView();
                }

                // Outside search the keyboard is closed; inside search with text the query is
                // re-run against the newly filtered files.
                if (!mSearching) {
                    PSCommonUtils.hideSoftKeyboard(ActivityFileList.this);

                } else if (hasQueryText) {
                    startSearching();
                }
            }
        });

        mTabBar = (PSTabBar) findViewById(R.id.tab_bar);
        mTabBar.setBarMode(PSTabBar.BarMode.tbmActionBar);

        mDeleteButton = new PSTabBarItem(ActivityFileList.this, getString(R.string.activity_files_delete), R.drawable.ic_delete_tapbar);
        mAddClearButton = new PSTabBarItem(ActivityFileList.this, getString(R.string.activity_files_add), R.drawable.ic_add_tapbar);
        mTabBar.addButton(mDeleteButton);
        mTabBar.addButton(mAddClearButton);
        // Starts in normal mode: the delete button enters selection mode and the second button
        // adds files.
        setDeleteEnabled(false);
        mAudioBar = (PSAudioBar) findViewById(R.id.audio_bar_view);

        mFileManager.setOnSelectionChanged(new PSFileManager.SelectionChangedEvent() {
            @Override
            public void OnItemSelectionChanged(PSFile file, boolean select) {
                // In delete mode the delete button starts disabled and is enabled once at least
                // one file is selected.
                if (mFileManager.hasSelected()) {
                    mDeleteButton.enable();
                } else if (mDeleteEnabled) {
                    mDeleteButton.disable();
                }
            }

            @Override
            public void OnSelectedModeChanged(boolean selected) {

            }
        });
        mFileManager.setOnFileEventListener(getFileEventListener());
        mViewNoFiles = findViewById(R.id.textViewNoFiles);
        Bundle args = getIntent().getExtras();
        if (args != null) {
            mFolderName = args.getString(EXTRA_FOLDER_NAME);
        }

        // Files are loaded now only if storage permission is already held; otherwise
        // onPermissionResult starts the load after the request returns.
        if (!doesHasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            doCheckPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, RC_STORAGE_PERMISSIONS);

        } else {
            loadFiles();
        }
        // Runs before the asynchronous load finishes, so it reflects the file manager's current
        // contents; OnComplete of loadFiles runs it again.
        setVisibleEmptyView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_files_filter, menu);
        mSearchMenuIcon = menu.findItem(R.id.icon_file_search);
        return true;
    }

    @Override
    public void onTagsLoaded() {
        mTagControl.setValues(mTagsDictionary, true);
        mTagControl.setSelectedIndex(0);
        mFileManager.setTagsDictionary(mTagsDictionary);
    }

    private void loadFiles() {
        // Requests the folder's files sorted by CreateDate descending, newest first; the other
        // paging fields are left null.
        FilePagingModel model = new FilePagingModel(null, "CreateDate", "desc", null, null);
        CifromedAPI.getInstance(this).File().GetFolderFiles(mFolderName, model, new OnRequestCollectionComplete<FileInfo>() {
            @Override
            public void OnStart(RHSResponseObject result, AsyncTaskBase task) {
                super.OnStart(result, task);
                // While the request runs, the file manager is shown instead of the "no files"
                // view.
                mViewNoFiles.setVisibility(View.GONE);
                mFileManager.setVisibility(View.VISIBLE);
            }
            @Override
            public void OnSuccess(RHSResponseObject result, ArrayList<FileInfo> data) {
                super.OnSuccess(result, data);
                if (!data.isEmpty()) {
                    mViewNoFiles.setVisibility(View.GONE);
                    mFileManager.setVisibility(View.VISIBLE);
                    // The file manager is initialised with the API client only when there is at
                    // least one file to load.
                    mFileManager.initialize(CifromedAPI.getInstance(ActivityFileList.this), FileController.getClient());
                    // Loads the returned files with no group and no completion callback.
                    mFileManager.loadFiles((List) data, (FileGroup) null, (OnRequestEntityComplete) null);
                } else {
                    mFileManager.setVisibility(View.GONE);
                    mViewNoFiles.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void OnFail(RHSResponseObject result, String errMsg) {
                super.OnFail(result, errMsg);
                PSDialogUtils.doShowErrorFromResult(ActivityFileList.this, errMsg);
            }

            @Override
            public void OnComplete(RHSResponseObject result) {
                super.OnComplete(result);
                // Runs after both success and failure, so the empty view is reconciled whatever
                // the outcome.
                setVisibleEmptyView();
            }
        });
    }

    /**
     * Decides what shows when the list may be empty. While searching, only the empty-search view
     * and the delete button are touched. Otherwise the "no files" view appears only when the list
     * is empty and the selected tag index is 0 or below. Example: empty list with tag index 2
     * keeps the file manager visible and the delete button shown.
     */
    private void setVisibleEmptyView() {
        if (mSearching) {
            boolean isEmptySearch = mFileManager.toggleEmptySearchView();
            if (isEmptySearch) {
                mTabBar.hideButton(mDeleteButton);
            }

        } else {
            mFileManager.hideEmptySearchView();
            // With no files and no specific tag the screen also leaves delete mode and hides its
            // button.
            if (mFileManager.getFiles().isEmpty() && mTagControl.getSelectedIndex() <= 0) {
                mFileManager.setVisibility(View.GONE);
                mViewNoFiles.setVisibility(View.VISIBLE);
                setDeleteEnabled(false);
                mTabBar.hideButton(mDeleteButton);

            } else {
                mViewNoFiles.setVisibility(View.GONE);
                mFileManager.setVisibility(View.VISIBLE);
                mTabBar.showButton(mDeleteButton);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home finishes the activity; the item is still passed on to the superclass below.
        if (id == android.R.id.home) {
            finish();
        }
        // While searching, the search icon clears non-empty text; clearing fires afterTextChanged,
        // which restores the search icon.
        if (id == R.id.icon_file_search) {
            if (mSearching) {
                if (mHasQueryText) {
                    mSearchField.setText("");
                }
            } else {
                handleSearchMenuIcon();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the audio player when the activity is destroyed; onPause only pauses it.
        mAudioBar.stopAndRelease();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAudioBar.pause();
    }

    @Override
    public void onFileManagesAddFileDone(RHSResponseObject result, PSFile file) {
        // The empty-view check runs only for a file that received an id; the id is sent to the
        // medical card below either way.
        if (!file.getFileId().equals("")) {
            setVisibleEmptyView();
        }
        final ArrayList<String> insuranceArray = new ArrayList<>();
        // The single new file id is sent to AddFiles as a one-element list; success needs no extra
        // handling, failure shows the error.
        insuranceArray.add(file.getFileId());
        CifromedAPI.getInstance(this).MedicalCard().AddFiles(insuranceArray, new OnRequestComplete() {
            @Override
            public void OnStart(RHSResponseObject result, AsyncTaskBase task) {

            }
            @Override
            public void OnSuccess(RHSResponseObject result) {
                super.OnSuccess(result);
            }
            @Override
            public void OnFail(RHSResponseObject result, String errMsg) {
                super.OnFail(result, errMsg);
                PSDialogUtils.doShowErrorFromResult(ActivityFileList.this, errMsg);
            }
        });
    }

    @Override
    public void onFileManagesAddFileError(String errMsg) {
        // A failed add may leave the list unchanged, so the empty-view state is rechecked.
        setVisibleEmptyView();
    }

    @Override
    public PSFileManager.FileEventListener getFileEventListener() {
        // Built once and cached in mFileEventListener; the delete callback does nothing here, and
        // audio clicks play the file in the audio bar.
        if (mFileEventListener == null) {
            mFileEventListener = new PSFileManager.FileEventListener() {
                @Override
                public void OnDeleteFile(PSFileManager fileManager, PSFile file) {

                }

                @Override
                public void OnAudioFileClicked(PSFile selectedFile) {
                    mAudioBar.loadAudio(selectedFile.getFile(), selectedFile.getName());
                }
            };
        }
        return mFileEventListener;
    }

    @Override
    public void addFile(File file, Integer fileDictionaryFK) {
        // Files whose MIME type can't be found from the extension are not added, and nothing is
        // shown to the user.
        String contentType = PSFileUtils.getMimeTypeByExtension(this, file);
        if (contentType != null && !contentType.equals("")) {
            mViewNoFiles.setVisibility(View.GONE);
            mFileManager.setVisibility(View.VISIBLE);
            // The "no files" view is hidden first so the new file is visible once the superclass
            // adds it.
            super.addFile(file, fileDictionaryFK);
            // With a specific tag selected the tag control is refreshed, so the filter is applied
            // again to include the new file.
            if (mTagControl.getSelectedIndex() > 0) mTagControl.refresh();
        }
    }

    @Override
    protected void onPermissionResult(int rc, boolean granted) {
        super.onPermissionResult(rc, granted);
        // Only the storage request code starts the folder load.
        if (rc == RC_STORAGE_PERMISSIONS) {
            loadFiles();
        }
    }

    @Override
    public void onBackPressed() {
        // Back while searching closes the search and restores all files instead of leaving the
        // screen.
        if (mSearching) {
            mFileManager.showAllFiles();
            showDefaultActionBar();
            setVisibleEmptyView();

        } else super.onBackPressed();
    }

    private PSFileManager.FileEventListener mFileEventListener;

    /**
     * Switches the tab bar between normal mode and delete-selection mode. With true, the delete
     * button becomes a disabled confirm button, the add button becomes cancel and files become
     * selectable. With false, delete enters selection mode, the second button adds files again and
     * the title is restored.
     */
    private void setDeleteEnabled(boolean enable) {
        mDeleteEnabled = enable;
        if (enable) {
            mDeleteButton.disable();
            mDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Posted rather than called directly, so removeSelectedFiles below runs while
                    // the file manager is still in selected mode and can read the selection.
                    mFileManager.post(new Runnable() {
                        @Override
                        public void run() {
                            setDeleteEnabled(false);
                        }
                    });
                    mFileManager.removeSelectedFiles(new PSFileManager.OnDeleteEvent() {
                        @Override
                        public void deleted() {
                            // After deletion under a specific tag only the empty-search view is
                            // checked; otherwise the full empty-view rules run.
                            if (mTagControl.getSelectedIndex() > 0) {
                                boolean isEmptySearch = mFileManager.toggleEmptySearchView();
                                if (isEmptySearch) {
                                    mTabBar.hideButton(mDeleteButton);
                                }

                            } else  {
                                setVisibleEmptyView();
                            }
                        }
                    });
                }
            });
            mAddClearButton.setIcon(R.drawable.ic_clear_tapbar);
            mAddClearButton.setTitle(getString(R.string.activity_files_cancel));
            mAddClearButton.setOnClickListener(getClearAction());
            mFileManager.setSelectable(true);
            mFileManager.setIsSelectedMode(true);
            getSupportActionBar().setTitle(R.string.medical_card_activity_files_delete);

        } else {
            mDeleteButton.enable();
            mDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setDeleteEnabled(true);
                }
            });
            mAddClearButton.setIcon(R.drawable.ic_add_tapbar);
            mAddClearButton.setTitle(getString(R.string.activity_files_add));
            mAddClearButton.setOnClickListener(getAddAction());
            mFileManager.setSelectable(false);
            mFileManager.setIsSelectedMode(false);
            getSupportActionBar().setTitle(R.string.medica_card_activity_files_title);
        }

    }

    private View.OnClickListener getAddAction() {
        if (mAddAction == null) {
            mAddAction = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Blocks repeat taps for 600 ms so a double tap cannot open the file dialog
                    // twice; postDelayed re-enables the button.
                    mAddClearButton.setEnabled(false);
                    mAddClearButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mAddClearButton.setEnabled(true);
                        }
                    }, ADD_BUTTON_CLICK_DELAY);

                    showFileDialog();
                }
            };
        }
        return mAddAction;
    }

    private View.OnClickListener getClearAction() {
        if (mClearAction == null) {
            mClearAction = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel leaves delete mode first, which turns off selection, then asks the
                    // file manager to invalidate its files.
                    setDeleteEnabled(false);
                    mFileManager.invalidateFiles();
                }
            };
        }
        return mClearAction;
    }

    private void startSearching() {
        // mSearchField is set in onShowBar; both callers run only after the search bar has been
        // shown.
        String query = mSearchField.getText().toString();
        mFileManager.searchFiles(query);
    }

    private void handleSearchMenuIcon() {
        final ActionBar actionBar = getSupportActionBar();
        // Without an action bar no search bar can be shown, so the icon tap is ignored.
        if (actionBar == null) return;

        PSSearchUtils.showSearchBar(this, actionBar, new PSSearchUtils.ActionBarEventListener() {
            @Override
            public void onShowBar() {
                super.onShowBar();

                // The field is looked up in the action bar's custom view each time the bar is
                // shown, and a new text watcher is attached to it.
                mSearchField = (EditText) actionBar.getCustomView().findViewById(R.id.search_editTextView);
                mSearchField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Switches the menu icon between search and clear and records whether text
                        // exists, which onOptionsItemSelected uses to decide between clearing and
                        // opening.
                        if (s.length() == 0) {
                            mSearchMenuIcon.setIcon(R.drawable.ic_search_nav);
                            mHasQueryText = false;
                        } else {
                            mSearchMenuIcon.setIcon(R.drawable.ic_delete_nav);
                            mHasQueryText = true;
                        }
                    }
                });
                mSearchMenuIcon.setIcon(R.drawable.ic_search_nav);
                // Search mode starts with no query; the "no files" view is hidden so the
                // empty-search view can take its place.
                mSearching = true;
                mHasQueryText = false;
                mViewNoFiles.setVisibility(View.GONE);
            }
            @Override
            public void onHideBar() {
                super.onHideBar();

                // Closing the bar removes the search filter, resets the action bar and rechecks
                // the empty state, the same steps as back while searching.
                mFileManager.showAllFiles();
                showDefaultActionBar();
                setVisibleEmptyView();
            }

            @Override
            public void onSearch() {
                super.onSearch();
                // The delete button follows the search result: hidden when no files match, shown
                // otherwise.
                startSearching();

                if (mFileManager.getFiles().isEmpty()) {
                    mTabBar.hideButton(mDeleteButton);

                } else {
                    mTabBar.showButton(mDeleteButton);
                }
            }
        });
    }

    /**
     * Restores the normal action bar; mSearching is cleared only when an action bar exists, and
     * mSearchMenuIcon must already be set by onCreateOptionsMenu.
     */
    private void showDefaultActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            PSSearchUtils.hideSearchBar(this, actionBar, null);
            mSearchMenuIcon.setIcon(R.drawable.ic_search_nav);
            mSearching = false;
        }
    }
}
