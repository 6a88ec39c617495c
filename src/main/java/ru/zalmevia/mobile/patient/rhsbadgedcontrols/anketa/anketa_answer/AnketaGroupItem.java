/*
 * Holds one questionnaire question with its sub-questions and works out which children to show and
 * how to number them. setChilds stores a non-empty child list, flags the parent as having
 * children, filters the list into visible children with matching index labels, and records whether
 * anything is visible. Labels use mParentIndex at filtering time, so the parent index should be
 * set before setChilds.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.anketa.anketa_answer;

import java.util.ArrayList;

import ru.zalmevia.mobile.patient.rhsbadgedcontrols.anketa.PSAnketaSurveyModel;

public class AnketaGroupItem {

    private PSAnketaSurveyModel     mParent;
    private int                     mParentIndex;

    private ArrayList<PSAnketaSurveyModel> mChilds;
    private ArrayList<PSAnketaSurveyModel> mVisibleChilds;
    private ArrayList<String> mChildIndexes;
    private boolean                        mHasVisible;
    private boolean                         mIsExpanded = false;

    public PSAnketaSurveyModel getParent() {
        return mParent;
    }

    public ArrayList<PSAnketaSurveyModel> getChilds() {
        return mChilds;
    }

    /**
     * An empty list is ignored, leaving the earlier children and flags as they were.
     */
    public void setChilds(ArrayList<PSAnketaSurveyModel> childs, boolean showAnswered, boolean directSorting) {
        if (!childs.isEmpty()) {
            this.mChilds = childs;
            mParent.setHasChilds(true);
            filterAnswered(showAnswered, directSorting);
            checkVisible();
        }
    }

    public void setParentIndex (int index) {
        mParentIndex = index;
    }

    public int getParentIndex() {
        return mParentIndex;
    }


    public ArrayList<String> getChildIndexes() {
        return mChildIndexes;
    }

    /**
     * Only ever sets the flag, so a later filter that leaves nothing visible does not clear it.
     */
    public void checkVisible() {
        if (!mVisibleChilds.isEmpty()) {
            mHasVisible = true;
        }
    }

    public boolean hasVisibleChilds() {
        return mHasVisible;
    }

    public boolean isExpanded() {
        return mIsExpanded;
    }

    public void setExpanded (boolean expanded) {
        this.mIsExpanded = expanded;
    }

    public ArrayList<PSAnketaSurveyModel> getVisibleChilds() {
        return mVisibleChilds;
    }

    /**
     * mChildIndexes stays parallel to mVisibleChilds. With directSorting, only children with a
     * positive answer id and a non-empty value are shown, numbered consecutively, and showAnswered
     * is ignored. Otherwise the numbering counts every child, so hidden ones leave gaps: with
     * parent 3, children that are answered, unanswered and unanswered give "3.2" and "3.3" when
     * showAnswered is false.
     */
    private void filterAnswered(boolean showAnswered, boolean directSorting) {
        mChildIndexes.clear();
        mVisibleChilds.clear();
        int j = 0;
        for (PSAnketaSurveyModel model : mChilds) {
            if (directSorting) {
                if ((model.Answer.id > 0) && !model.Answer.value.isEmpty()) {
                    j++;
                    mVisibleChilds.add(model);
                    // For example, parent 3 and child 2 give "3.2", and child 10 gives "3.10".
                    String index = mParentIndex + "." + j;
                    mChildIndexes.add(index);
                }
            }
            else {
                j++;
                if (showAnswered || model.Answer.value.isEmpty()) {
                    mVisibleChilds.add(model);
                    String index = mParentIndex + "." + j;
                    mChildIndexes.add(index);
                }
            }
        }
    }

    public AnketaGroupItem(PSAnketaSurveyModel parent, int parentIndex) {
        mParent = parent;
        mParentIndex = parentIndex;
        mChilds = new ArrayList<>();
        mVisibleChilds = new ArrayList<>();
        mChildIndexes = new ArrayList<>();
    }
}
