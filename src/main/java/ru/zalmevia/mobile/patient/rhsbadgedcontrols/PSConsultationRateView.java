/*
 * Shows a five-star rating control with a title, a comment entry box and a read-only comment
 * label. Tapping a star or calling setRate fills that many stars. While the view is not yet marked
 * rated, it also shows the entry box only for low scores and reports the change to the RateEvent
 * listener. Pressing Done or the send icon copies the typed text into the label, hides the
 * keyboard and reports the text. After setRated(true), star taps are ignored, the entry box is
 * hidden and the title switches to the rated text.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.PSCustomView;

/*
 * Элемент интерфейса для проведения оценки консультации
 * */
public class PSConsultationRateView extends PSCustomView
{
    /**
     * String resource ids for the title before and after rating; mRatedTextId falls back to
     * mRateTextId when its attribute is absent.
     */
    private int mRateTextId;
    private int mRatedTextId;

    private TextView mTitleTextView;

    private ArrayList<ImageView> mStars;
    private ViewGroup mCommentContainer;

    private EditText mCommentEditText;
    private TextView mCommentTextView;
    private ImageView mSendImageView;

    /**
     * Highest rating that still shows the comment box: with 3, ratings 1 to 3 show it and 4 or 5
     * hide it.
     */
    private int mStarsForComment   = 3;

    private int     mRate;
    private boolean mIsRated;

    /**
     * Optional listener; each place that calls it checks it for null first.
     */
    private RateEvent mRateListener;

    @Override
    protected int getCustomViewLayoutId()
    {
        return R.layout.view_consultation_rate;
    }

    @Override
    protected int[] getStyleableAttrs()
    {
        return R.styleable.PSConsultationRate;
    }

    @Override
    protected void applyCustomAttrs(TypedArray typedArray)
    {
        super.applyCustomAttrs(typedArray);
        mRateTextId = typedArray.getResourceId(R.styleable.PSConsultationRate_rate_text,
                R.string.view_consultation_rate_title);
        // -1 marks the attribute as missing so the check below can substitute the unrated title.
        mRatedTextId = typedArray.getResourceId(R.styleable.PSConsultationRate_rated_text,
                -1);

        if (mRatedTextId <= 0)
        {
            mRatedTextId = mRateTextId;
        }
    }

    @Override
    protected void initViewVariables(View view)
    {
        mTitleTextView = view.findViewById(R.id.tv_title);
        // Uses mRateTextId, so it relies on applyCustomAttrs having already run.
        mTitleTextView.setText(mRateTextId);


        mCommentContainer = view.findViewById(R.id.ll_comment_container);

        mCommentEditText = view.findViewById(R.id.et_comment);
        mCommentEditText.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) ->
        {
            // Only the Done action commits; returning false for other actions leaves them
            // unconsumed.
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                commit(v);
                return true;
            }
            return false;
        });

        mCommentTextView = view.findViewById(R.id.tv_comment);
        
        mSendImageView = view.findViewById(R.id.iv_send);
        mSendImageView.setOnClickListener((v) ->
        {
            commit(v);
        });


        // Order matters: index i holds the star for rating i+1, which setRate relies on when
        // filling stars.
        mStars = new ArrayList<>();
        mStars.add(view.findViewById(R.id.iv_star_1));
        mStars.add(view.findViewById(R.id.iv_star_2));
        mStars.add(view.findViewById(R.id.iv_star_3));
        mStars.add(view.findViewById(R.id.iv_star_4));
        mStars.add(view.findViewById(R.id.iv_star_5));

        for (ImageView iv : mStars)
        {
            iv.setOnClickListener((v) ->
            {
                onStarClick(v);
            });
        }
    }

    public int getStarsForComment()
    {
        return this.mStarsForComment;
    }

    public void setStarsForComment(int starsForComment)
    {
        this.mStarsForComment = starsForComment;
    }

    public int getRate()
    {
        return this.mRate;
    }

    public void setRate(int rate)
    {
        mRate = rate;
        // Empties every star first so that lowering the rate clears the stars above it.
        reset();

        if (rate > 0)
        {
            // Fills indices 0 to rate-1, so rate must not exceed the five stars in mStars or get
            // throws; rate 3 fills the first three.
            for (int i = 0; i <= rate - 1; i++)
            {
                mStars.get(i).setImageResource(R.drawable.star_full);
            }
        }

        // A rate of zero or less leaves the comment box visibility as it was.
        if (rate > 0 && !isRated())
        {
            mCommentContainer.setVisibility(rate > mStarsForComment ? GONE : VISIBLE);
        }

        // Fires even for a zero rate, but not once the view is marked rated.
        if (!isRated() && mRateListener != null)
        {
            mRateListener.onRateChange(this, rate);
        }
    }

    public boolean isRated()
    {
        return this.mIsRated;
    }

    public void setRated(boolean isRated)
    {
        mIsRated = isRated;
        if (isRated)
        {
            mCommentContainer.setVisibility(GONE);

            // The label is only revealed here, never hidden, so an empty comment keeps whatever
            // visibility it already had.
            if (!TextUtils.isEmpty(getComment()))
            {
                mCommentTextView.setVisibility(VISIBLE);
            }
        }

        if (mRateTextId > 0)
        {
            mTitleTextView.setText(isRated ? mRatedTextId : mRateTextId);
        }
    }

    public String getComment()
    {
        // Reads the label, not the edit box, so it returns only text already committed or set.
        return String.valueOf(mCommentTextView.getText());
    }

    public void setComment(String comment)
    {
        mCommentTextView.setText(comment);

        // Before rating the label is not shown here; setRated reveals it later if the stored text
        // is non-empty.
        if (isRated() && !TextUtils.isEmpty(getComment()))
        {
            mCommentTextView.setVisibility(VISIBLE);
        }
    }

    public RateEvent getRateListener() { return mRateListener; }
    public void setRateListener(RateEvent rateListener)
    {
        this.mRateListener = rateListener;
    }

    private void reset()
    {
        for (ImageView iv : mStars)
        {
            iv.setImageResource(R.drawable.star_bold);
        }
    }

    private void onStarClick(View v)
    {
        if (!isRated())
        {
            // The star's view tag must be a string holding its rating number; parseInt throws on
            // anything else.
            setRate(Integer.parseInt((String) v.getTag()));
        }
    }

    private void commit(View v)
    {
        // Copies the typed text into the label first, so getComment already returns it when the
        // listener runs.
        setComment(mCommentEditText.getText().toString());
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm)
        {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        if (mRateListener != null)
        {
            // Sends the edit box text, the same text setComment just stored.
            mRateListener.onCommitText(this, String.valueOf(mCommentEditText.getText()));
        }
    }

    public PSConsultationRateView(Context context)
    {
        super(context);
    }

    public PSConsultationRateView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PSConsultationRateView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Both callbacks receive this view as the sender.
     */
    public interface RateEvent
    {
        void onRateChange(Object sender, int rate);
        void onCommitText(Object sender, String comment);
    }
}
