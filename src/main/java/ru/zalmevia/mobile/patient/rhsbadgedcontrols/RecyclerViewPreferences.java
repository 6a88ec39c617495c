/*
 * Feeds a fixed array of PreferenceModel rows into a RecyclerView and reports taps back to one
 * listener. Each row is inflated from list_item_preferences in onCreateViewHolder, and its child
 * views are looked up once in the ViewHolder. onBindViewHolder then hands the item at that
 * position to initViewHolder, which fills the texts, images and visibility and installs a click
 * handler. The listener is shared by all rows and read at tap time, so it can be set or replaced
 * after binding.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ru.zalmevia.mobile.patient.R;

public class RecyclerViewPreferences extends RecyclerView.Adapter<RecyclerViewPreferences.ViewHolder>
{

    /**
     * Passing null turns tap reporting off, since the click handler checks for null before
     * calling.
     */
    public void setOnAdapterRequestsClickedListener(OnAdapterPreferencesClickedListener mAdapterPreferencesClickedListener)
    {
        this.mAdapterPreferencesClickedListener = mAdapterPreferencesClickedListener;
    }

    public interface OnAdapterPreferencesClickedListener
    {
        void OnAdapterPreferencesClicked(int position, PreferenceModel viewModel);
    }

    private OnAdapterPreferencesClickedListener mAdapterPreferencesClickedListener;

    private Context mContext;
    private PreferenceModel mItems[];

    /**
     * The array is used as given and must not be null, since getItemCount reads its length; the
     * row count follows that length.
     */
    public RecyclerViewPreferences(Context context, PreferenceModel object[])
    {
        this.mItems = object;
        this.mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so the row's layout parameters are resolved against it.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_preferences, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position)
    {
        holder.initViewHolder(mItems[position], position);
    }

    @Override
    public int getItemCount()
    {
        return mItems.length;
    }


    // ViewHolder
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public LinearLayout linearLayoutClick;
        public TextView textViewCaption;
        public TextView textViewSubTitle;
        public TextView textViewTitle;
        public ImageView imageViewRight;
        public ImageView imageViewLeft;
        public LinearLayout linearLayoutText;


        public ViewHolder(View itemView)
        {
            super(itemView);
            linearLayoutClick = (LinearLayout) itemView.findViewById(R.id.linearLayoutClick);
            textViewCaption = (TextView) itemView.findViewById(R.id.textViewCaption);
            textViewSubTitle = (TextView) itemView.findViewById(R.id.textViewSubTitle);
            textViewTitle = (TextView) itemView.findViewById(R.id.textViewTitle);
            imageViewRight = (ImageView) itemView.findViewById(R.id.imageViewRight);
            imageViewLeft = (ImageView) itemView.findViewById(R.id.imageViewLeft);
            linearLayoutText = (LinearLayout) itemView.findViewById(R.id.linearLayoutText);
        }

        private boolean isStringValueEmpty(String str)
        {
            return (str == null || str.length() == 0);
        }

        /**
         * Rows are recycled, so each branch sets visibility both ways; otherwise a view hidden for
         * one item would stay hidden when the holder is reused for another.
         */
        public void initViewHolder(final PreferenceModel p, final int position)
        {
            if (isStringValueEmpty(p.caption))
                textViewCaption.setVisibility(View.GONE);
            else
            {
                textViewCaption.setText(p.caption);
                textViewCaption.setVisibility(View.VISIBLE);
            }

            // A right resource id of zero or below means no image; INVISIBLE rather than GONE
            // keeps the space the image takes in the layout.
            if (p.rightResourceId > 0)
            {
                imageViewRight.setImageResource(p.rightResourceId);
                imageViewRight.setVisibility(View.VISIBLE);
            }
            else
                imageViewRight.setVisibility(View.INVISIBLE);

            textViewTitle.setText(p.title);
            textViewSubTitle.setText(p.subtitle);

            if (isStringValueEmpty( p.subtitle))
                textViewSubTitle.setVisibility(View.GONE);
            else
                textViewSubTitle.setVisibility(View.VISIBLE);

            // The left image is set for every item with no check on the id.
            imageViewLeft.setImageResource(p.leftResourceId);

            linearLayoutClick.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // position is the value captured when the row was bound, and p is the same
                    // model shown in the row.
                    if (mAdapterPreferencesClickedListener != null)
                        mAdapterPreferencesClickedListener.OnAdapterPreferencesClicked(position, p);
                 }
            });
        }
    }
}
