/*
 * Shows a queue of one-time showcase hints, one after another. add drops any id already recorded
 * as seen and records new ids at once. A builder is built straight away when nothing is queued or
 * the last hint has been hidden; otherwise it waits. When a showcase hides, its builder's
 * doAfterClosing runs and the next queued builder is built; after the last one, all queue state is
 * reset.
 */
package ru.zalmevia.mobile.patient.utils;

import android.app.Activity;
import android.content.Context;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener;

import java.util.ArrayList;

import ru.zalmevia.mobile.patient.R;

public class PSShowcaseHelper {
    private ArrayList<ShowcaseCallbackBuilder> mShowcaseBuilders = new ArrayList<>();
    private ShowcaseView mLastShownShowcase;
    private int mCurrentShowcaseIndex;
    private ShowcaseCallbackBuilder mPreviousCB;

    public static ShowcaseView.Builder getCustomShowcase(Activity activity) {
        return new ShowcaseView.Builder(activity)
                .withNewStyleShowcase()
                .setStyle(R.style.DoctisShowcaseStyle)
                .hideOnTouchOutside();
    }

    public interface ShowcaseCallbackBuilder {
        ShowcaseView build();
        void doAfterClosing();
    }

    public PSShowcaseHelper() {

    }

    public void add(Context context, int id, ShowcaseCallbackBuilder builder) {
        // The three-argument check marks the id as seen in the same call, so a hint passes here
        // only once, even if it is never reached in the queue.
        if (!PSVisitHelper.isViewedFirstTime(context, buildShowcasePath(id), true)) return;
        if (mShowcaseBuilders.size() == 0
                || (mLastShownShowcase != null
                && !mLastShownShowcase.isShowing())) {

            configureBuilder(builder);
        }
        mShowcaseBuilders.add(builder);
    }

    private void configureBuilder(ShowcaseCallbackBuilder builder) {
        mPreviousCB = builder;
        mLastShownShowcase = builder.build();
        mLastShownShowcase.setOnShowcaseEventListener(new SimpleShowcaseEventListener() {
            @Override
            public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                super.onShowcaseViewDidHide(showcaseView);
                if (mPreviousCB != null)
                    mPreviousCB.doAfterClosing();
                // mCurrentShowcaseIndex is the position of the showcase just hidden. Example: with
                // A and B queued, hiding A moves to index 1 and builds B. Hiding B reaches 2,
                // which equals the size, so the queue is cleared.
                moveNextQueue(++ mCurrentShowcaseIndex);
            }
        });
    }

    private void moveNextQueue(int index) {
        if (index < mShowcaseBuilders.size()) {
            ShowcaseCallbackBuilder nextBuilder = mShowcaseBuilders.get(index);
            configureBuilder(nextBuilder);
        } else {
            mCurrentShowcaseIndex = 0;
            mLastShownShowcase = null;
            mPreviousCB = null;
            mShowcaseBuilders.clear();
        }
    }

    public static boolean isShowcaseShown(Context context, int id) {
        return !PSVisitHelper.isViewedFirstTime(context, buildShowcasePath(id));
    }

    /**
     * Example: id 7 gives "SHOWCASE/7", which PSVisitHelper then stores under "SHOWCASE/7/0".
     */
    private static String buildShowcasePath(int showcaseId) {
        return String.format("%s/%s",
                PSVisitHelper.Entity.SHOWCASE,
                String.valueOf(showcaseId));
    }
}
