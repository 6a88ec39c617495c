/*
 * Shows a mixed list of header rows and file rows. getItemViewType passes on each row's type,
 * onCreateViewHolder builds a PSFileManagerItem or inflates a header layout, and onBindViewHolder
 * fills in the row. The API and client given to setApiAnClient are handed to each file at bind
 * time, so they should be set before rows are bound. The visible count can be capped with
 * setMaxCount. The list given to the constructor is kept by reference, not copied.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.files;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSJavaApi;

public class FileRecyclerViewAdapter<T extends FMRecyclerItem> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private List<T> mFiles;
    private RHSJavaApi mApi;
    private OkHttpClient mClient;
    /**
     * Null means there is no cap.
     */
    private Integer mMaxCountForced;
    /**
     * When this is false, the last visible file row hides its divider and every other row shows
     * one.
     */
    private boolean mShowLastDivider = true;
    private boolean mAfterSearch = false;

    public FileRecyclerViewAdapter(Context context, List<T> files) {
        mContext = context;
        mFiles = files;
    }

    public FileRecyclerViewAdapter(Context context, List<T> files, boolean isAfterSearch) {
        mContext = context;
        mFiles = files;
        mAfterSearch = isAfterSearch;
    }

    public void setApiAnClient(RHSJavaApi api, OkHttpClient client) {
        mApi = api;
        mClient = client;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case FMRecyclerItem.TYPE_FILE:
                PSFileManagerItem fileItem = new PSFileManagerItem(mContext);
                return new FileViewHolder(fileItem);
            case FMRecyclerItem.TYPE_HEADER:
                // With a null root, the layout params on the header's root view are not applied.
                View view = LayoutInflater.from(mContext).inflate(R.layout.view_filegroup_header, null);
                return new HeaderViewHolder(view);
        }

        // Any view type other than the two constants gets no holder.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FileViewHolder) {
            PSFileManagerItem item = (PSFileManagerItem) holder.itemView;
            PSFile file = (PSFile) mFiles.get(position);
            // The API and client are set again on every bind, so each file gets whatever values
            // the adapter holds at that moment.
            file.setApiAndClient(mApi, mClient);
            item.isCreatedAfterSearch(mAfterSearch);
            item.setData(file);
            // With 5 visible rows, position 4 hides its divider and positions 0 to 3 show theirs.
            // When mShowLastDivider is true, showDivider is not called at all.
            if (!mShowLastDivider) item.showDivider(position != getItemCount() - 1);
        } else if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).headerTv.setText(mFiles.get(position).getName());
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mFiles.get(position).getType();
    }

    @Override
    public int getItemCount() {
        // The cap only shrinks the list: 10 rows with a cap of 3 gives 3, while 2 rows with a cap
        // of 3 gives 2.
        if (mMaxCountForced != null && mFiles.size() > mMaxCountForced) {
            return mMaxCountForced;
        } else {
            return mFiles.size();
        }
    }

    public void showLastDivider(boolean show) {
        mShowLastDivider = show;
        // A full rebind makes every row apply the divider rule again.
        notifyDataSetChanged();
    }

    /**
     * Builds a new list of file rows only, leaving out headers, and ignores the cap.
     */
    public ArrayList<PSFile> getFiles() {
        ArrayList<PSFile> dataset = new ArrayList<>();
        for (T item : mFiles) {
            if (item.getType() == FMRecyclerItem.TYPE_FILE) dataset.add((PSFile) item);
        }
        return dataset;
    }

    /**
     * Returns the adapter's own list, so changes made to it show up only after a notify call.
     */
    public List<T> getDataset() {
        return mFiles;
    }

    /**
     * No notify call is made here, so a new cap takes effect on the next rebind.
     */
    public void setMaxCount(Integer maxCount) {
        mMaxCountForced = maxCount;
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerTv;

        HeaderViewHolder(View view) {
            super(view);
            headerTv = view.findViewById(R.id.group_header_text);
        }
    }

    private static class FileViewHolder extends RecyclerView.ViewHolder {
        FileViewHolder(PSFileManagerItem itemView) {
            super(itemView);
        }
    }
}
