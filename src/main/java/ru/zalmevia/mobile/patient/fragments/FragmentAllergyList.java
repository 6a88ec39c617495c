/*
 * Shows the patient's allergy reactions in a PSEMKAllergyList view. When the view is built while
 * the fragment is attached, it binds that list view, registers itself as the view's listener and
 * loads reactions from the medical card API. Each loaded Reaction becomes a ModelAllergy,
 * optionally marked as selected by its id, and the view is reloaded with the resulting array.
 * Events from the list view are forwarded unchanged to an optional outer listener, while the
 * public do-methods pass commands from the host back down to the view.
 */
package ru.zalmevia.mobile.patient.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestCollectionComplete;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.MedicalCard.Reaction;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.network.CifromedAPI;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSEMKAllergyList;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.allergy.ModelAllergy;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.fragments.FragmentBase;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDialogUtils;

public class FragmentAllergyList extends FragmentBase implements PSEMKAllergyList.OnPSEMKAllergyListListener {


    public static FragmentAllergyList newInstance() {
        FragmentAllergyList fragment = new FragmentAllergyList();
        return fragment;
    }

    /**
     * Set only in onCreateView, and only when the fragment is attached; until then it is null, so
     * the command methods and the load callbacks depend on the view having been created first.
     */
    PSEMKAllergyList mViewAllergyList;

    /**
     * Every handler here forwards the list view's event to mOnFragmentAllergyListListener and does
     * nothing when no listener is set.
     */
    @Override
    public void OnPSEMKAllergyListDeleteClicked(ModelAllergy[] ModelAllergies) {
        if (mOnFragmentAllergyListListener != null) {
            mOnFragmentAllergyListListener.OnFragmentAllergyListModelDeleteClicked(ModelAllergies);
        }
    }

    @Override
    public void OnPSEMKAllergyListEditClicked(ModelAllergy ModelAllergy) {
        if (mOnFragmentAllergyListListener != null) {
            mOnFragmentAllergyListListener.OnFragmentAllergyListModelEditClicked(ModelAllergy);
        }
    }

    @Override
    public void OnPSEMKAllergyListBeginEditClicked(boolean edit)
    {
        if (mOnFragmentAllergyListListener != null) {
            mOnFragmentAllergyListListener.OnFragmentAllergyListBeginEditClicked(edit);
        }
    }

    @Override
    public void OnPSEMKAllergyListCancelClicked() {
        if (mOnFragmentAllergyListListener != null) {
            mOnFragmentAllergyListListener.OnFragmentAllergyListCancelClicked();
        }
    }

    @Override
    public void OnPSEMKAllergyListHasContent(boolean hasContent, boolean canEdit) {
        if (mOnFragmentAllergyListListener != null) {
            mOnFragmentAllergyListListener.OnFragmentAllergyListHasContent(hasContent,canEdit);
        }
    }

    @Override
    public void OnPSEMKAllergyListEditing(boolean editing) {
        if (mOnFragmentAllergyListListener != null) {
            mOnFragmentAllergyListListener.OnFragmentAllergyListEditing(editing);
        }
    }

    /**
     * Implemented by the host to receive list events; each method matches one PSEMKAllergyList
     * callback, with the same arguments.
     */
    public interface OnFragmentAllergyListListener {
        void OnFragmentAllergyListModelDeleteClicked(ModelAllergy[] ModelAllergies);
        void OnFragmentAllergyListModelEditClicked(ModelAllergy ModelAllergy);
        void OnFragmentAllergyListBeginEditClicked(boolean edit);
        void OnFragmentAllergyListCancelClicked();
        void OnFragmentAllergyListHasContent(boolean hasContent,boolean canEdit);
        void OnFragmentAllergyListEditing(boolean editing);
    }

    /**
     * Optional. While it is null, list events are dropped, so events that arrive before it is set
     * are not delivered later.
     */
    OnFragmentAllergyListListener mOnFragmentAllergyListListener;
    public void setOnFragmentAllergyListListener(OnFragmentAllergyListListener listener)
    {
        this.mOnFragmentAllergyListListener = listener;
    }

    public FragmentAllergyList() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_allergy_list, container, false);
        // Without an attached context the view is not bound and no load starts, leaving
        // mViewAllergyList null.
        if (isFragmentAttachedCorrectly()) {
            mViewAllergyList = (PSEMKAllergyList) root.findViewById(R.id.viewAllergyList);
            mViewAllergyList.setOnOnPSEMKAllergyListListener(this);

            doLoadData();
        }

        return root;
    }


    public void doLoadData()
    {
        // Passes -1 as idSelected, so no row is marked unless a reaction's id is -1.
        doLoadData(-1);
    }

    /**
     * Loads asynchronously and does nothing when the fragment is not attached; the result arrives
     * in one of the two callbacks below.
     */
    public void doLoadData(final long idSelected)
    {
        if (isFragmentAttachedCorrectly()) {
            CifromedAPI.getInstance(getContext()).MedicalCard().GetReactions(new OnRequestCollectionComplete<Reaction>() {
                @Override
                public void OnSuccess(RHSResponseObject ResponseHelper, ArrayList<Reaction> Models) {

                    ArrayList<ModelAllergy> ModelAllergies = new ArrayList<ModelAllergy>();

                    for (Reaction m : Models) {
                        ModelAllergy ma = new ModelAllergy(m.Id, m.Name, m.Description);
                        // Every reaction whose Id equals idSelected is marked. For example,
                        // doLoadData(5) sets allergySelected true only on rows with Id 5 and false
                        // on all others.
                        ma.allergySelected = m.Id == idSelected;
                        ModelAllergies.add(ma);
                    }

                    // The view is cleared, then given the converted array together with the host
                    // activity.
                    mViewAllergyList.doClear();
                    mViewAllergyList.doReloadAllergyList(getActivity(), ModelAllergies.toArray(new ModelAllergy[ModelAllergies.size()]));

                }

                @Override
                public void OnFail(RHSResponseObject ResponseHelper, String FailText) {
                    super.OnFail(ResponseHelper, FailText);

                    // The dialog needs a context, so it is shown only while attached and only when
                    // the server returned a message text.
                    if (isFragmentAttachedCorrectly()) {
                        if (FailText != null)
                            PSDialogUtils.doShowErrorFromResult(getContext(), FailText);
                    }

                    // Even after a failure the view is reloaded, here with a zero-length array, so
                    // it shows no reactions.
                    ArrayList<ModelAllergy> ModelAllergies = new ArrayList<ModelAllergy>();
                    mViewAllergyList.doReloadAllergyList(getActivity(), ModelAllergies.toArray(new ModelAllergy[ModelAllergies.size()]));
                }


            });
        }
    }

    /**
     * This and the command methods below delegate to the list view and need onCreateView to have
     * run while attached; otherwise mViewAllergyList is null.
     */
    public void doRefreshList() {
        mViewAllergyList.doRefreshAllergyList();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void doAdd() {
        mViewAllergyList.doAdd();
    }

    public void doDelete() {
        mViewAllergyList.doDelete();
    }

    public void doCancel() {
        mViewAllergyList.doCancel();
    }

    public void doSave() {
        mViewAllergyList.doSave();
    }
}
