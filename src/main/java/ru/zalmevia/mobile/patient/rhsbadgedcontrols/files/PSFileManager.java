/*
 * Shows file items, with optional group headers, in a RecyclerView and keeps that list in step
 * with uploads, server file info, search, tag filters, sorting, selection and deletion. The
 * synchronized list mRecyclerItems holds files and headers and is shared with the first adapter,
 * while mGroups records which files belong to each group. Every new file goes through
 * prepareFileItem, which wires its listeners, copies the current mode flags and inserts it.
 * initialize must run before any loading, because loadFiles returns without doing anything while
 * the API is null. Search and tag filters swap in a new adapter over a filtered list, so getFiles,
 * which asks the current adapter, works on that list until showFiles(null) restores the full one.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.files;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSControllers.FileController;
import ru.zalmevia.mobile.patient.api.RHSEnums.FileCategory;
import ru.zalmevia.mobile.patient.api.RHSEvents.FileServer.OnRequestFileCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.FileServer.OnRequestFileComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSFileResponseObject;
import ru.zalmevia.mobile.patient.api.RHSHttp.AsyncTaskBase;
import ru.zalmevia.mobile.patient.api.RHSJavaApi;
import ru.zalmevia.mobile.patient.api.RHSModels.Pubnub.PSPubnubMessage;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.File.FileInfo;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.databases.PSTableDictionary;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDialogUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSFileUtils;

public class PSFileManager extends RelativeLayout
{
	/**
	 * Receives selection news. OnSelectedModeChanged is called when setIsSelectedMode changes the
	 * mode, and with false after a failed server delete. OnItemSelectionChanged is called each
	 * time a file reports a selection change.
	 */
	public interface SelectionChangedEvent
	{
		void OnSelectedModeChanged(boolean mode);
		void OnItemSelectionChanged(PSFile file, boolean selected);
	}

	/**
	 * OnDeleteFile runs after a file has been removed from the list, or in place of the server
	 * call when server deletion is off. OnAudioFileClicked runs after an audio file's full content
	 * has loaded from a preview click.
	 */
	public interface FileEventListener
	{
		void OnDeleteFile(PSFileManager fileManager, PSFile file);

		void OnAudioFileClicked(PSFile file);
	}

    /**
     * Called by removeSelectedFiles once the removals have been issued; with server deletion the
     * Delete responses may still be pending.
     */
    public interface OnDeleteEvent
    {
        void deleted();
    }

	/**
	 * Source-retained set of app kinds. configure sets caller-controlled selection only for
	 * PATIENT and DOCTOR, and prepareFileItem passes the type to every file.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface AppType
	{
		int PATIENT = 1;
		int DOCTOR = 2;
		int PATIENT_OLD = 3;
		int DOCTOR_OLD = 4;
	}

	/**
	 * Checked by add in kilobytes: a file passes while length / 1024 < 204800, so 209,715,199
	 * bytes (204799 KB after integer division) is accepted and 209,715,200 bytes is rejected.
	 */
	private static final long MAX_FILE_SIZE_IN_MB = 200L;
	private boolean mShowLastDivider = false;
    private @AppType int mAppType = AppType.PATIENT;
	private View.OnClickListener mGlobalClickListener;
	private SelectionChangedEvent mSelectedChangedEventListener;
	private FileEventListener mFileEventListener;
	private RecyclerView mFilesRecycler;
	private FileRecyclerViewAdapter mRvAdapter;
    /**
     * When true, removeFile asks the server to delete the file before dropping it; when false,
     * deletion is handed to mFileEventListener.
     */
    private boolean mFastDeleteFromServer = true;
	private boolean mFastDeletionMode;
	private boolean mGroupMode;
	private boolean mEditable;
	private boolean mSelectable;
	private boolean mIsSelectedMode;
    /**
     * Files and PSHeader rows in display order, shared with the adapter built in initLayout, so
     * edits here change the full list once the adapter is notified.
     */
    private List<FMRecyclerItem> mRecyclerItems;
	/**
	 * Group membership for group mode; each list keeps its files in display order, the first being
	 * the row right below the header. The TreeMap's iteration order decides group order when
	 * sortFiles rebuilds.
	 */
	private Map<FileGroup, List<PSFile>> mGroups;
	private PSTableDictionary[] mTagDictionary;
	private TextView mEmptySearchTv;
	private PSFile.FileStateListener mFileStateListener;
	private RHSJavaApi mApi;
	private okhttp3.OkHttpClient mClient;
	private boolean isSwiping = false; //флаг, указывающий на то, движение пользователь делает - свайп или просто тыкает в экран
	/**
	 * Set by searchFiles and cleared only when showFiles(null) restores the full list; passed to
	 * each new adapter and returned by hasSeachQuery.
	 */
	private boolean mAfterSearch;
	/**
	 * Current tag filter; any negative value means no filter. showAllFiles applies it again.
	 */
	private int mTag = -1;
	private int mBottomPadding;
	/**
	 * Set by configure; when true, checkSelectedMode and removeSelectedFiles leave the selected
	 * mode alone so the caller switches it.
	 */
	private boolean mControlSelectionMode;

	public PSFileManager(Context context)
	{
		this(context, null);
	}

	public PSFileManager(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * Attributes are read before initLayout because it applies mBottomPadding and builds the
	 * adapter; without attrs every flag keeps its default and the padding is 0.
	 */
	public PSFileManager(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		if (attrs != null)
		{
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PSFileManager, 0, 0);
			mFastDeletionMode = a.getBoolean(R.styleable.PSFileManager_fastDeletionMode, false);
			mGroupMode = a.getBoolean(R.styleable.PSFileManager_groupTitles, false);
			mAppType = a.getInt(R.styleable.PSFileManager_appType, AppType.PATIENT);
			mEditable = a.getBoolean(R.styleable.PSFileManager_editable, false);
			mSelectable = a.getBoolean(R.styleable.PSFileManager_selectionMode, false);
			mBottomPadding = a.getDimensionPixelSize(R.styleable.PSFileManager_bottomPadding, 0);
			a.recycle();
		}
		mRecyclerItems = Collections.synchronizedList(new LinkedList<FMRecyclerItem>());
		mGroups = new TreeMap<>();
		initLayout();
	}

	/**
	 * Must run before loadFiles, which returns early while mApi is null; files added later get the
	 * pair through prepareFileItem, and the adapter gets it here.
	 */
	public void initialize(RHSJavaApi api, okhttp3.OkHttpClient client)
	{
		this.mApi = api;
		this.mClient = client;
		mRvAdapter.setApiAnClient(api, client);
	}

	public void setFileStateListener(PSFile.FileStateListener fileStateListener)
	{
		this.mFileStateListener = fileStateListener;
	}

	public void loadFiles(final ArrayList<String> fileIds, final OnRequestFileCollectionComplete<PSFile> callback)
	{
		loadFiles(fileIds, null, callback);
	}

	/**
	 * Creates a placeholder per id, named by the id until info arrives, and shows them at once,
	 * then fetches FileInfo for all ids. On success configureItems attaches the info by matching
	 * each id to FileInfo.Name, and the callback receives every file getFiles returns, not only
	 * the new ones. On failure every file getFiles returns is marked ERROR.
	 */
	public void loadFiles(final ArrayList<String> fileIds, FileGroup null_img, final OnRequestFileCollectionComplete<PSFile> callback)
	{
		if (fileIds == null || fileIds.size() == 0 || mApi == null)
		{
			return;
		}
		PSFile psFile;
		for (int i = 0; i < fileIds.size(); i++)
		{
			psFile = new PSFile(PSFileUtils.FileType.Unknown, null);
			psFile.setTagDictionary(mTagDictionary);
			psFile.setFileId(fileIds.get(i));
			psFile.setName(fileIds.get(i));
			psFile.setFileStateListener(new PSFile.FileStateListener()
			{
				@Override
				public void onStateChanged(PSFile file, @PSFile.State String state)
				{
					if (mFileStateListener != null)
					{
						mFileStateListener.onStateChanged(file, state);
					}
				}
			});

			// With a null group each placeholder goes to the top, so the last id shows first until
			// configureItems moves the files.
			prepareFileItem(psFile, null_img);
		}
		mRvAdapter.notifyDataSetChanged();
		mApi.File().GetFilesInfo(mClient, fileIds, new OnRequestFileCollectionComplete<FileInfo>()
		{
			@Override
			public void OnSuccess(RHSFileResponseObject response, ArrayList<FileInfo> result)
			{
				super.OnSuccess(response, result);
				configureItems(result);
				if (callback != null)
				{
					callback.OnSuccess(response, getFiles());
				}
			}

			@Override
			public void OnFail(RHSFileResponseObject response, String error)
			{
				super.OnFail(response, error);
				PSDialogUtils.doShowErrorFromResult(getContext(), error);
				for (PSFile item : getFiles())
				{
					item.setState("ERROR");
				}
				if (callback != null)
				{
					callback.OnFail(response, error);
				}
			}
		});
	}

	public void loadFiles(final List<FileInfo> files, final OnRequestEntityComplete<PSFile> callback)
	{
		loadFiles(files, null, callback);
	}

	/**
	 * Works like the id overload, but the info is already at hand, so no request is made. The id
	 * comes from FileInfo.Name and the name from OriginName, and the callback is handed to each
	 * PSFile instead of being called here.
	 */
	public void loadFiles(final List<FileInfo> files, FileGroup null_img, final OnRequestEntityComplete<PSFile> callback)
	{
		if (files == null || files.isEmpty() || mApi == null)
		{
			return;
		}
		PSFile psFile;
		for (int i = 0; i < files.size(); i++)
		{
			psFile = new PSFile(PSFileUtils.FileType.Unknown, callback);
			psFile.setTagDictionary(mTagDictionary);
			psFile.setFileId(files.get(i).Name);
			psFile.setName(files.get(i).OriginName);
			psFile.setFileStateListener(new PSFile.FileStateListener()
			{
				@Override
				public void onStateChanged(PSFile file, @PSFile.State String state)
				{
					if (mFileStateListener != null)
					{
						mFileStateListener.onStateChanged(file, state);
					}
				}
			});

			prepareFileItem(psFile, null_img);
		}
		configureItems(files);
	}

	public void add(File file, OnRequestEntityComplete<PSFile> requestEntityComplete)
	{
		add(file, null, requestEntityComplete);
	}

	/**
	 * In group mode the group comes from the MIME type guessed from the file's extension;
	 * otherwise the file goes ungrouped to the top. An oversized file only produces the limit
	 * dialog.
	 */
	public void add(final File file, ArrayList<Integer> tags, OnRequestEntityComplete<PSFile> requestEntityComplete)
	{
		if (file == null) return;

		if (file.length() / 1024 < MAX_FILE_SIZE_IN_MB * 1024)
		{
			if (mGroupMode)
			{
				add(file, clusterItem(file), tags, requestEntityComplete);
			}
			else
			{
				add(file, null, tags, requestEntityComplete);
			}
		}
		else
		{
			PSDialogUtils.doShowErrorFromResult(getContext(), getResources().getString(R.string.file_limit));
		}
	}

	/**
	 * For the AUDIO group a video MIME type is rewritten so the category becomes audio; for
	 * example, video/mp4 becomes audio/mp4.
	 */
	public void add(File file, FileGroup null_img, ArrayList<Integer> tags, OnRequestEntityComplete<PSFile> requestEntityComplete)
	{
		if (file == null) return;

		String mimeType = PSFileUtils.getMimeTypeByExtension(getContext(), file);
		if (null_img != null)
		{
			if (null_img == FileGroup.AUDIO)
			{
				if (mimeType.startsWith("video"))
				{
					mimeType = mimeType.replace("video", "audio");
				}
			}
		}
		FileCategory category = PSFileUtils.getFileCategory(mimeType);

		PSFile psFile = new PSFile(file, mApi, mClient, category, tags, requestEntityComplete);
		psFile.setTagDictionary(mTagDictionary);
		psFile.setFileStateListener(new PSFile.FileStateListener()
		{
			@Override
			public void onStateChanged(PSFile file, @PSFile.State String state)
			{
				if (mFileStateListener != null)
				{
					mFileStateListener.onStateChanged(file, state);
				}
			}
		});

		int index = prepareFileItem(psFile, null_img);
		// The insertion is announced only if the file is in the current adapter's file list,
		// because under a search or tag filter the adapter holds a separate list. Index 0 or 1
		// means the top of the list or just below a new header, so the view scrolls up to show it.
		if (getFiles().indexOf(psFile) >= 0)
		{
			mRvAdapter.notifyItemInserted(index);
			if (index <= 1)
			{
				mFilesRecycler.scrollToPosition(0);
			}
		}
	}

	/**
	 * Adds a file received in a chat message; without a context its type stays Unknown.
	 */
	public void attachFileFromChat(PSPubnubMessage message, OnRequestEntityComplete onRequestEntityComplete)
	{
		if (message == null) return;
		FileGroup group = null;
		if (mGroupMode)
		{
			group = clusterItem(message.getFile());
		}

		PSFile psFile = new PSFile(message, onRequestEntityComplete);
		psFile.setTagDictionary(mTagDictionary);
		psFile.setPreviewDrawable(message.getFilePreview());
		if (getContext() != null)
		{
			psFile.setFileType(PSFileUtils.getFileType(getContext(), message.getFile()));
		}
		else
		{
			psFile.setFileType(PSFileUtils.FileType.Unknown);
		}
		psFile.setFileStateListener(new PSFile.FileStateListener()
		{
			@Override
			public void onStateChanged(PSFile file, @PSFile.State String state)
			{
				if (mFileStateListener != null)
				{
					mFileStateListener.onStateChanged(file, state);
				}
			}
		});
		int index = prepareFileItem(psFile, group);
		if (getFiles().indexOf(psFile) >= 0)
		{
			mRvAdapter.notifyItemInserted(index);
			if (index <= 1)
			{
				mFilesRecycler.scrollToPosition(0);
			}
		}
	}

	/**
	 * Ignores null and the array already held; otherwise pushes the new dictionary to every listed
	 * file and refreshes.
	 */
	public void setTagsDictionary(PSTableDictionary[] dictionary)
	{
		if (dictionary != null && mTagDictionary != dictionary)
		{
			this.mTagDictionary = dictionary;
			updateTags();
		}
	}


	/**
	 * Turns a tap inside this view, right of the preview width, into a click for the listener set
	 * with setOnClickListener. A tap is an up with no move before it; any move marks a swipe, and
	 * the next up only resets the flag. The event always goes on to super, so the rows still get
	 * it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if (ev.getAction() == MotionEvent.ACTION_MOVE)
		{
			isSwiping = true;
		}

		if (mGlobalClickListener != null && ev.getAction() == MotionEvent.ACTION_UP)
		{
			if (!isSwiping)
			{
				Rect rect = new Rect();
				getGlobalVisibleRect(rect);
				// Compared with the raw screen X, so taps over the preview area at the left edge
				// are left to the row.
				int previewRight = (int) getResources().getDimension(R.dimen.file_manager_preview_approx_width); //размер превью
				if (rect.contains((int) ev.getRawX(), (int) ev.getRawY()))
				{
					if (ev.getRawX() > previewRight)
					{
						mGlobalClickListener.onClick(PSFileManager.this);
					}
				}
			}
			else
			{
				isSwiping = false;
			}
		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Keeps the listener for dispatchTouchEvent instead of passing it to super, so the standard
	 * View click handling never calls it.
	 */
	@Override
	public void setOnClickListener(OnClickListener l)
	{
		mGlobalClickListener = l;
	}

	public void setMaxCount(int maxCount)
	{
		mRvAdapter.setMaxCount(maxCount);
		mRvAdapter.notifyDataSetChanged();
	}

	/**
	 * Passing null lifts the limit.
	 */
	public void resetMaxCount()
	{
		mRvAdapter.setMaxCount(null);
		mRvAdapter.notifyDataSetChanged();
	}

	/**
	 * Goes through removeFile, so with server deletion on, each file is also deleted on the server
	 * and leaves the list only when its response succeeds.
	 */
	public void removeAllFiles()
	{
		for (PSFile file : getFiles())
		{
			if (mRecyclerItems.indexOf(file) >= 0)
			{
				removeFile(file);
			}
		}
	}

	public void showEmptySearchView()
	{
		mEmptySearchTv.setVisibility(VISIBLE);
	}

	public void hideEmptySearchView()
	{
		mEmptySearchTv.setVisibility(GONE);
	}

	/**
	 * Returns true when the empty-result text is shown, which happens when the current adapter's
	 * file list is empty.
	 */
	public boolean toggleEmptySearchView()
	{
		boolean result;
		if (getFiles().isEmpty())
		{
			showEmptySearchView();
			result = true;
		}
		else
		{
			hideEmptySearchView();
			result = false;
		}

		return result;
	}

	public void setOnSelectionChanged(SelectionChangedEvent listener)
	{
		this.mSelectedChangedEventListener = listener;
	}

	public void setOnFileEventListener(FileEventListener listener)
	{
		this.mFileEventListener = listener;
	}

	/**
	 * A blank or whitespace-only query shows all files of the current tag. Otherwise each file of
	 * the current tag is kept if its OriginName, passed through getFileNameWithoutExt and
	 * lowercased, contains the trimmed, lowercased query; the query is then stored on the file for
	 * highlighting. Files without info or name are skipped. For example, " Scan " becomes "scan"
	 * and matches OriginName "MRI_Scan.pdf".
	 */
	public void searchFiles(String searchQuery)
	{
		mAfterSearch = true;
		if (searchQuery == null || searchQuery.replaceAll("\\s+", "").isEmpty())
		{
			showAllFiles();
		}
		else
		{
			LinkedList<PSFile> searchResult = new LinkedList<>();
			//TODO check performance and requirements of the case insensitive and non word or digit symbols
			for (FMRecyclerItem iterator : getFiles(mTag))
			{
				if (iterator instanceof PSFile)
				{
					PSFile file = ((PSFile) iterator);
					if (file.getFileInfo() == null)
					{
						continue;
					}
					String originName = file.getFileInfo().OriginName;
					if (originName == null)
					{
						continue;
					}
					originName = PSFileUtils.getFileNameWithoutExt(originName, file.getExtension());
					originName = originName.trim().toLowerCase();

					searchQuery = searchQuery.trim();
					searchQuery = searchQuery.toLowerCase();
					// The query is quoted, so characters such as '.' or '(' match literally; find
					// succeeds when the quoted text occurs anywhere in the name.
					final Pattern pattern = Pattern.compile(Pattern.quote(searchQuery) + "+");
					final Matcher matcher = pattern.matcher(originName);
							// Clears any earlier highlight before this match decides.
							file.setSearchQuery(null);
					if (matcher.find())
					{
						searchResult.add(file);
						file.setSearchQuery(searchQuery);
					}
				}
			}
			showFiles(searchResult);
		}
	}

	/**
	 * A negative tag clears the filter and shows every file; otherwise only files carrying that
	 * tag id are shown. The tag is kept for searchFiles and showAllFiles.
	 */
	public void filterFilesByTag(int tagId)
	{
		mTag = tagId;
		if (tagId < 0)
		{
			showAllFiles();
		}
		else
		{
			showFiles(getFiles(tagId));
		}
	}

	public void showLastDivider(boolean show)
	{
		this.mShowLastDivider = show;
		if (mRvAdapter != null)
		{
			mRvAdapter.showLastDivider(show);
		}
	}

	/**
	 * Matches by exact name and marks only the first hit; returns false when nothing matches.
	 */
	public boolean highlightItem(String itemName, boolean shouldAnimate)
	{
		PSFile targetFile = null;
		for (PSFile psFile : getFiles())
		{
			if (psFile.getName().equals(itemName))
			{
				targetFile = psFile;
				break;
			}
		}
		if (targetFile != null)
		{
			targetFile.setHighlighted(shouldAnimate);
			notifyItemChanged(targetFile, true);
			return true;
		}
		return false;
	}

	/**
	 * With a tag set this applies the tag filter again instead of showing everything; for example,
	 * after filterFilesByTag(5) an empty search still shows only files with tag 5.
	 */
	public void showAllFiles()
	{
		if (mTag < 0)
		{
			showFiles(null);
		}
		else
		{
			filterFilesByTag(mTag);
		}
	}

	/**
	 * Looks the item up in the current adapter's dataset. A hit is refreshed on a later pass of
	 * the UI queue, with shouldAnimate as the payload. A miss, such as a file hidden by a filter,
	 * refreshes the whole list.
	 */
	public void notifyItemChanged(PSFile value, final boolean shouldAnimate)
	{
		int indexOfFile = mRvAdapter.getDataset().indexOf(value);
		final int finalIndex = indexOfFile;
		if (indexOfFile >= 0)
		{
			post(new Runnable()
			{
				@Override
				public void run()
				{
					mRvAdapter.notifyItemChanged(finalIndex, shouldAnimate);
				}
			});

		}
		else
		{
			mRvAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reads the full item list rather than the adapter and skips headers. A negative tag returns
	 * every file; otherwise it returns the files with a tag pair whose id equals tag. For a
	 * non-negative tag it also clears every file's search highlight on the way.
	 */
	public List<PSFile> getFiles(int tag)
	{
		LinkedList<PSFile> list = new LinkedList<>();
		for (FMRecyclerItem i : mRecyclerItems)
		{
			if (i instanceof PSFile)
			{
				PSFile file = (PSFile) i;
				if (tag < 0)
				{
					list.add(file);
				}
				else
				{
					file.setSearchQuery(null);
					if (file.getTags() != null && file.getTags().size() > 0)
					{
						for (Pair<Integer, String> pair : file.getTags())
						{
							if (pair.first != null && pair.first == tag)
							{
								list.add(file);
								break;
							}
						}
					}
				}
			}
		}
		return list;
	}

	public ArrayList<PSFile> getFiles()
	{
		return mRvAdapter.getFiles();
	}

	/**
	 * Files that are not yet uploaded have no id and are left out.
	 */
	public ArrayList<String> getFileIds()
	{
		ArrayList<String> result = new ArrayList<String>();
		for (PSFile file : getFiles())
		{
			if (file.getFileId() != null && !file.getFileId().isEmpty())
			{
				result.add(file.getFileId());
			}
		}
		return result;
	}

	public void setGroupMode(boolean groupMode)
	{
		this.mGroupMode = groupMode;
	}

	/**
	 * Shows a copy of the group's list, so files added later appear only when this is called
	 * again.
	 */
	public void showGroup(FileGroup fileGroup)
	{
		List<PSFile> show_images = new LinkedList<>();
		if (mGroups.get(fileGroup) != null)
		{
			for (PSFile psFile : mGroups.get(fileGroup))
			{
				show_images.add(psFile);
			}
		}
		showFiles(show_images);
	}

	/**
	 * Runs configure again so the selection-mode control follows the new type; files already
	 * listed keep their old app type.
	 */
	public void setAppType(@AppType int appType)
	{
		this.mAppType = appType;
		configure();
	}

	/**
	 * Applies to every listed file at once; turning selection off also leaves the selected mode,
	 * which unselects every file.
	 */
	public void setSelectable(boolean selection)
	{
		this.mSelectable = selection;
		if (getFiles() != null)
		{
			for (FMRecyclerItem psFile : mRecyclerItems)
			{
				if (psFile instanceof PSFile)
				{
					((PSFile) psFile).setIsSelectable(selection);
				}
			}
		}
		if (!selection)
		{
			setIsSelectedMode(false);
		}
	}

	public void setFastDeleteMode(boolean fastDeletionMode)
	{
		setFastDeleteMode(fastDeletionMode, true);
	}

	/**
	 * Only stores the flags. Files already listed keep their old fast-deletion flag until
	 * invalidateFiles, while removeFile reads mFastDeleteFromServer each time it runs.
	 */
	public void setFastDeleteMode(boolean fastDeletionMode, boolean deleteOnServer)
	{
		mFastDeletionMode = fastDeletionMode;
		mFastDeleteFromServer = deleteOnServer;
	}

	/**
	 * Only stored; files already listed get it through invalidateFiles.
	 */
	public void setEditable(boolean editable)
	{
		mEditable = editable;
	}

	/**
	 * Pushes the current flags to every file in the current adapter's list and refreshes.
	 */
	public void invalidateFiles()
	{
		for (PSFile file : getFiles())
		{
			file.setFastDeletionMode(mFastDeletionMode);
			file.setIsSelectable(mSelectable);
			file.setNameEditable(mEditable);
			file.setIsSelectedMode(mIsSelectedMode);
		}
		mRvAdapter.notifyDataSetChanged();
	}

	public void notifyDataSetChanged()
	{
		mRvAdapter.notifyDataSetChanged();
	}

    /**
     * Selected files are gathered first and removed afterwards, so the list being scanned is not
     * changed during the scan.
     */
    public void removeSelectedFiles(OnDeleteEvent event)
	{
		LinkedList<PSFile> toRemove = new LinkedList<>();
        ArrayList<String> ids = new ArrayList<>();
		if (getFiles() != null)
		{
			for (PSFile file : getFiles())
			{
				if (file.isSelected())
				{
					toRemove.add(file);
                    ids.add(file.getFileId());
				}
			}
		}
		for (PSFile tr : toRemove)
		{
			if (mRecyclerItems.indexOf(tr) >= 0)
			{
				removeFile(tr);
			}
		}
		if (event != null)
        {
            event.deleted();
        }
		if (!mControlSelectionMode)
		{
			setIsSelectedMode(false);
		}
	}

	/**
	 * Criterion 1 sorts by date, 2 by size, 3 by type, and any other value by date. Order
	 * "DESCENDING" reverses the result; any other string keeps the comparator's order. Without
	 * group mode the full item list is sorted in place.
	 */
	public void sortFiles(int criterion, String order)
	{
		Comparator<FMRecyclerItem> comparator;
		switch (criterion)
		{
			case 1:
				comparator = FMRecyclerItem.Comparators.DATE;
				break;
			case 2:
				comparator = FMRecyclerItem.Comparators.SIZE;
				break;
			case 3:
				comparator = FMRecyclerItem.Comparators.TYPE;
				break;
			default:
				comparator = FMRecyclerItem.Comparators.DATE;
				break;
		}

		if (mGroupMode)
		{
			// This clear drops the headers too. Each group list is copied and then emptied, so
			// addToGroup treats the group as new and inserts a fresh header. addToGroup puts every
			// file at the top of its group and every new header at 0. So a sorted group is added
			// from its last file, to show in its order, and the last group in map order ends up first.
			mRecyclerItems.clear();
			for (Map.Entry<FileGroup, List<PSFile>> group : mGroups.entrySet())
			{
				List<PSFile> list = new LinkedList<>(group.getValue());
				group.getValue().clear();
				sort(list, comparator, order);
				Collections.reverse(list);
				for (PSFile file : list)
				{
					addToGroup(file, group.getKey());
				}
			}
		}
		else
		{
			sort(mRecyclerItems, comparator, order);
		}
		mRvAdapter.notifyDataSetChanged();
	}

	/**
	 * True while any file is in state LOADING; removeFile also sets that state while a server
	 * delete is pending, so a pending delete counts too.
	 */
	public boolean isDownloading()
	{
		for (PSFile psFile : getFiles())
		{
			if (psFile.getState().equals("LOADING"))
			{
				return true;
			}
		}
		return false;
	}

	public boolean getIsSelectedMode()
	{
		return mIsSelectedMode;
	}

	/**
	 * Does nothing when the mode is unchanged. Leaving the mode unselects every file, and the
	 * listener hears each real change.
	 */
	public void setIsSelectedMode(boolean mode)
	{
		if (mIsSelectedMode == mode) return;
		mIsSelectedMode = mode;
		if (getFiles() != null)
		{
			for (FMRecyclerItem psFile : mRecyclerItems)
			{
				if (psFile instanceof PSFile)
				{
					if (!mode) ((PSFile) psFile).setIsSelected(false);
					((PSFile) psFile).setIsSelectedMode(mode);
				}
			}
			mRvAdapter.notifyDataSetChanged();
		}
		if (mSelectedChangedEventListener != null)
		{
			mSelectedChangedEventListener.OnSelectedModeChanged(mode);
		}
	}

	/**
	 * Returns at the first selected file; files before it in EDIT state are reset to READY, and
	 * later files are not checked.
	 */
	public boolean hasSelected()
	{
		for (PSFile file : getFiles())
		{
			if (file.getState().equals("EDIT"))
			{
				file.setState("READY");
			}
			if (file.isSelected())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts files with a non-empty server id, whatever their state.
	 */
	public int getUploadedCount()
	{
		int result = 0;
		for (PSFile file : getFiles())
		{
			String id = file.getFileId();
			if (id != null && !id.isEmpty())
			{
				++result;
			}
		}
		return result;
	}

	/**
	 * Counts type 1 items that are files and not in error; without includeIncomplete a file must
	 * also be loaded and not loading. For example, with one loaded, one loading and one failed
	 * file, getCount(false) is 1 and getCount(true) is 2.
	 */
	public int getCount(boolean includeIncomplete)
	{
		int result = 0;
		for (FMRecyclerItem item : mRecyclerItems)
		{
			if (item.getType() == 1)
			{
				if (item instanceof PSFile)
				{
					PSFile file = (PSFile) item;
					if (!file.isError() && (!file.isLoading() || includeIncomplete) && (file.isFileLoaded() || includeIncomplete))
					{
						result++;
					}
				}
			}
		}
		return result;
	}

    /**
     * Removes the rows locally without a server call, then broadcasts the deletion if sendEvent is
     * set.
     */
    public void removeFileView(PSFile file, boolean sendEvent)
    {
        removeFileView(file.getFileId());
        if (sendEvent)
        {
            sendFileDeletedEvent(file.getFileId());
        }
    }

	/**
	 * Removes every file with this id from the full item list and from the list getFiles returns,
	 * stepping i back so the element shifted into i is checked too. mGroups and the server are
	 * untouched.
	 */
	public void removeFileView(String id)//ID !!! (file.getFileId())
	{
        List<PSFile> files = getFiles();
        for (int i = 0; i < files.size(); i++)
        {
            PSFile file = files.get(i);
            if (file.getFileId() != null && file.getFileId().equals(id))
            {
                mRecyclerItems.remove(file);
                files.remove(i);
                notifyItemChanged(file, false);
                i--;
            }
        }
	}

	public void setNested(boolean nestedScrollingEnabled)
	{
		mFilesRecycler.setNestedScrollingEnabled(nestedScrollingEnabled);
	}

	public int getCount()
	{
		return getCount(false);
	}

	/**
	 * Empties the item list only; mGroups is left as it is.
	 */
	public void clear()
	{
		mRecyclerItems.clear();
		mRvAdapter.notifyDataSetChanged();
	}

    public boolean hasSeachQuery()
    {
        return mAfterSearch;
    }

	/**
	 * configure runs before the adapter exists. The adapter is built over the shared
	 * mRecyclerItems, so later edits to that list reach it.
	 */
	private void initLayout()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.view_file_manager, this, true);
		configure();
		mEmptySearchTv = (TextView) findViewById(R.id.empty_search_result_tv);
		mFilesRecycler = (RecyclerView) findViewById(R.id.file_manager_rv);
		mFilesRecycler.setPadding(0, 0, 0, mBottomPadding);
		mRvAdapter = new FileRecyclerViewAdapter(getContext(), mRecyclerItems);
		mRvAdapter.showLastDivider(mShowLastDivider);
		mFilesRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
		mFilesRecycler.setAdapter(mRvAdapter);
	}

	/**
	 * Only PATIENT and DOCTOR hand selection mode to the caller; the old types and unknown values
	 * leave it false, so the mode follows the files' selection.
	 */
	private void configure()
	{
		mControlSelectionMode = false;
		switch (mAppType)
		{
			case AppType.PATIENT:
				mControlSelectionMode = true;
				break;
			case AppType.DOCTOR:
				mControlSelectionMode = true;
				break;
			case AppType.PATIENT_OLD:
				break;
			case AppType.DOCTOR_OLD:
				break;
			default:
				break;
		}
	}

	/**
	 * Called once a file's FileInfo has arrived, to place the file by MIME type. For a new or
	 * empty group, group mode adds a header at position 0 and puts the file right below it. For an
	 * existing group the file goes ahead of the group's current first file. Without group mode the
	 * target stays 0 and the file moves to the top.
	 */
	private void moveToGroup(PSFile item)
	{
		FileGroup cluster = clusterItem(item.getFileInfo().MimeType);
		List<PSFile> group = mGroups.get(cluster);
		int headPosition = 0;
		if (group == null || group.isEmpty())
		{
			group = new LinkedList<>();
			if (mGroupMode)
			{
				PSHeader header = new PSHeader();
				header.setName(getResources().getString(cluster.getResId()));
				mRecyclerItems.add(0, header);
				headPosition++;
			}
			group.add(item);
			mGroups.put(cluster, group);
		}
		else
		{
			// Position of the group's current first row, read before the new file takes the head
			// of the group's list.
			int index = mRecyclerItems.indexOf(group.get(0));
			group.add(0, item);

			if (index >= 0)
			{
				if (mGroupMode)
				{
					headPosition = index;
				}
			}
		}
		int currentPos = mRecyclerItems.indexOf(item);
		// prepareFileItem has already inserted the file, so it is taken out of its current place
		// and put back at the target.
		mRecyclerItems.add(headPosition, mRecyclerItems.remove(currentPos));
	}

	/**
	 * Returns the position where the file was placed. For a new group, group mode puts a header at
	 * 0 and the file at 1; without group mode the file is appended. For an existing group the file
	 * goes ahead of the group's first file; for example, [VIDEO header, v1, COMMON header, c1]
	 * plus c2 in COMMON puts c2 at 3 and returns 3.
	 */
	private int addToGroup(PSFile file, FileGroup group)
	{
		List<PSFile> list = mGroups.get(group);
		int index = 0;
		if (list == null || list.isEmpty())
		{
			list = new LinkedList<>();
			if (mGroupMode)
			{
				PSHeader header = new PSHeader();
				header.setName(getResources().getString(group.getResId()));
				mRecyclerItems.add(0, header);
				// Announced here because callers announce only the file's own position.
				mRvAdapter.notifyItemInserted(0);
				mRecyclerItems.add(1, file);
			}
			else
			{
				mRecyclerItems.add(file);
			}
			list.add(0, file);
			index = mRecyclerItems.indexOf(file);
			mGroups.put(group, list);
		}
		else
		{
			index = mRecyclerItems.indexOf(list.get(0));
			// If the group's first file is no longer in the list, the new file falls back to the
			// top.
			if (index < 0)
			{
				index = 0;
			}
			list.add(0, file);
			mRecyclerItems.add(index, file);
		}
		return index;
	}

	/**
	 * Gives the file its event and selection listeners and the manager's current flags, API and
	 * client, then places it: at the top with index 0 when ungrouped, or else through addToGroup.
	 */
	private int prepareFileItem(final PSFile file, FileGroup group)
	{
		file.setFileEventsListener(new PSFile.FileItemEvents()
		{
			@Override
			public void onFileUpdated(PSFile file, boolean shouldAnimate)
			{
				notifyItemChanged(file, shouldAnimate);
			}

			@Override
			public void onListUpdated()
			{
				mRvAdapter.notifyDataSetChanged();
			}

			@Override
			public void onPreviewClicked(final PSFile psFile)
			{
				// Audio files are downloaded in full and handed to mFileEventListener to play;
				// other files, and audio when there is no listener, are opened by the file itself.
				if (psFile.getFileType() != PSFileUtils.FileType.Audio || mFileEventListener == null)
				{
					psFile.openFile();
				}
				else
				{
					psFile.loadFullFile(new OnRequestFileComplete()
					{
						@Override
						public void OnSuccess(RHSFileResponseObject response, File result)
						{
							super.OnSuccess(response, result);
							mFileEventListener.OnAudioFileClicked(psFile);
						}

						@Override
						public void OnFail(RHSFileResponseObject response, String error)
						{
							super.OnFail(response, error);
							PSDialogUtils.doShowErrorFromResult(getContext(), error);
						}
					});
				}
			}
			@Override
			public void onFileDeleted(PSFile psFile)
			{
				// Goes through removeFile, so the server-deletion setting applies.
				removeFile(psFile);
			}
		});
		file.setSelectionListener(new PSFile.FileLoaderSelectionEvent()
		{
			@Override
			public void onSelectionChanged(PSFile file)
			{
				if (mSelectedChangedEventListener != null)
				{
					mSelectedChangedEventListener.OnItemSelectionChanged(file, file.isSelected());
				}
				// Checks again whether any file is still selected.
				checkSelectedMode();
			}
		});
		int index = 0;
		file.setFastDeletionMode(mFastDeletionMode);
		file.setNameEditable(mEditable);
		file.setIsSelectable(mSelectable);
		file.setIsSelectedMode(mIsSelectedMode);
		file.setAppType(mAppType);
		file.setApiAndClient(mApi, mClient);
		if (group == null)
		{
			mRecyclerItems.add(0, file);
		}
		else
		{
			index = addToGroup(file, group);
		}
		return index;
	}

	/**
	 * Pairs each listed file with the FileInfo whose Name equals its id, stores the info and moves
	 * the file by MIME type; then every listed file loads its preview.
	 */
	private void configureItems(List<FileInfo> response)
	{
		for (PSFile psFile : getFiles())
		{
			for (FileInfo file : response)
			{
				if (psFile != null && psFile.getFileId() != null && psFile.getFileId().equals(file.Name))
				{
					psFile.setFileInfo(file);
					moveToGroup(psFile);
				}
			}
		}

		// moveToGroup sends no notices and in group mode adds headers, so the whole list is
		// refreshed.
		if (mGroupMode)
		{
			mRvAdapter.notifyDataSetChanged();
		}
		for (PSFile psFile : getFiles())
		{
			psFile.loadPreview();
		}
	}

	private FileGroup clusterItem(File file)
	{
		String mimeType = PSFileUtils.getMimeTypeByExtension(getContext(), file);
		return clusterItem(mimeType);
	}

	/**
	 * VIDEO and AUDIO categories get their own group; every other category goes to COMMON.
	 */
	private FileGroup clusterItem(String mimeType)
	{
		FileCategory mimeCategory = PSFileUtils.getFileCategory(mimeType);
		switch (mimeCategory)
		{
			case VIDEO:
				return FileGroup.VIDEO;
			case AUDIO:
				return FileGroup.AUDIO;
			default:
				return FileGroup.COMMON;
		}
	}

	/**
	 * With server deletion on, the file shows LOADING while Delete runs and leaves the list only
	 * on success, which also broadcasts its id. On failure it returns to READY, and the selection
	 * listener hears that the mode is off. With server deletion off, the file stays listed and
	 * mFileEventListener decides; without that listener nothing happens.
	 */
	private void removeFile(final PSFile file)
	{
		if (this.mFastDeleteFromServer)
		{
			file.setState("LOADING");
			mApi.File().Delete(FileController.getClient(), file.getFileId(), new OnRequestComplete()
			{
				@Override
				public void OnSuccess(RHSResponseObject response)
				{
					super.OnSuccess(response);
					removeItem(file);
					sendFileDeletedEvent(file.getFileId());
				}

				@Override
				public void OnFail(RHSResponseObject response, String error)
				{
					super.OnFail(response, error);
                    // The error dialog is shown only for a file that is neither loaded nor in
                    // error.
                    if (!file.isFileLoaded() && !file.isError())
                    {
                        PSDialogUtils.doShowErrorFromResult(getContext(), error);
                    }
					file.setState("READY");
					if (mSelectedChangedEventListener != null)
					{
						mSelectedChangedEventListener.OnSelectedModeChanged(false);
					}
				}

				@Override
				public void OnStart(RHSResponseObject response, AsyncTaskBase asyncTaskBase)
				{

				}
			});
		}
		else if (mFileEventListener != null)
		{
			mFileEventListener.OnDeleteFile(this, file);
		}
	}
    /**
     * The position is taken from the current adapter's file list.
     */
    public void removeFileByPosition(int position)
    {
        removeFile(getFiles().get(position));
    }

	/**
	 * Removes the file from the full list and, if the current adapter holds its own list
	 * containing the file, from that list too, then announces the removal at the matching
	 * position. In group mode a group left empty also loses its header, which sat at index - 1,
	 * right above the removed file. mFileEventListener hears of every removal.
	 */
	private void removeItem(PSFile file)
	{
		int index = mRecyclerItems.indexOf(file);
		mRecyclerItems.remove(file);
		int currentIndex = mRvAdapter.getDataset().indexOf(file);

		if (currentIndex >= 0)
		{
			mRvAdapter.getDataset().remove(file);
			mRvAdapter.notifyItemRemoved(currentIndex);
		}
		else
		{
			mRvAdapter.notifyItemRemoved(index);
		}
		if (mGroupMode)
		{
			for (Map.Entry<FileGroup, List<PSFile>> entry : mGroups.entrySet())
			{
				if (entry.getValue().remove(file))
				{
					if (entry.getValue().isEmpty())
					{
						mRecyclerItems.remove(index - 1);
						if (currentIndex < 0)
						{
							mRvAdapter.notifyItemRemoved(index - 1);
						}
					}
				}
			}
		}
		if (mFileEventListener != null)
		{
			mFileEventListener.OnDeleteFile(this, file);
		}
	}

	private void updateTags()
	{
		for (PSFile file : getFiles())
		{
			file.setTagDictionary(mTagDictionary);
		}
		notifyDataSetChanged();
	}

	private void sendFileDeletedEvent(String id)
	{
		// Null ids send nothing; others go out as a local broadcast with the id under
		// EXTRA_DELETED_FILE_GUID.
		if (id != null)
		{
			Intent dfIntent = new Intent("ru.medotrade.mobile.patientdoctis.deletefile");
			dfIntent.putExtra("EXTRA_DELETED_FILE_GUID", id);
			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(dfIntent);
		}
	}

	/**
	 * Collections.sort is stable, so equal items keep their relative order; DESCENDING reverses
	 * the sorted result, ties included.
	 */
	private <T extends FMRecyclerItem> void sort(List<T> list, Comparator<FMRecyclerItem> comparator, String order)
	{
		Collections.sort(list, comparator);
		if (order.equals("DESCENDING"))
		{
			Collections.reverse(list);
		}
	}

	/**
	 * Given a list, shows those files in a new adapter and toggles the empty-result text. Given
	 * null, clears the search flag and highlights and shows the full item list again. A fresh
	 * adapter is set either way, so positions from the old adapter no longer hold.
	 */
	private void showFiles(List<PSFile> files)
	{
		if (files != null)
		{
			mRvAdapter = new FileRecyclerViewAdapter(getContext(), files, mAfterSearch);
			mRvAdapter.setApiAnClient(mApi, mClient);
			toggleEmptySearchView();
		}
		else
		{
			mAfterSearch = false;
			for (FMRecyclerItem item : mRecyclerItems)
			{
				if (item instanceof PSFile)
				{
					((PSFile)item).setSearchQuery(null);
				}
			}
			mRvAdapter = new FileRecyclerViewAdapter(getContext(), mRecyclerItems, mAfterSearch);
			mRvAdapter.setApiAnClient(mApi, mClient);
			hideEmptySearchView();
		}
		mFilesRecycler.setAdapter(mRvAdapter);
		mRvAdapter.notifyDataSetChanged();
	}

	/**
	 * Turns selected mode on while any file is selected and off when none is, but only when the
	 * caller does not control it. Files in EDIT state before the first selected one are reset to
	 * READY.
	 */
	private void checkSelectedMode()
	{
		if (getFiles() == null) return;
		boolean mode = false;
		for (PSFile file : getFiles())
		{
			if (file.getState().equals("EDIT"))
			{
				file.setState("READY");
			}
			if (file.isSelected())
			{
				mode = true;
				break;
			}
		}
		if (!mControlSelectionMode)
		{
			setIsSelectedMode(mode);
		}
	}
}
