/*
 * Shows the user's insurance policies in a list and hosts a collapsible form for activating a new
 * one. Every data request goes through the activity-scoped PoliciesViewModel, which returns a
 * fresh LiveData per call that the fragment then observes. The form works as a cascade. Picking a
 * company loads its programs. For a company whose isCopro() is true, the fragment then loads
 * employers for the first program instead of asking for a policy number. validateFields runs after
 * edits and spinner selections and gates the activate button, and a successful activation hides
 * the form and reloads the list.
 */
package ru.zalmevia.mobile.patient.policies;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.redmadrobot.inputmask.MaskedTextChangedListener;

import java.util.ArrayList;
import java.util.List;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.employer.EmployerModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.policy.InsuranceCompanyModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.policy.InsuranceProgramModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.policy.PolicyModel;
import ru.zalmevia.mobile.patient.bases.PSProfile;
import ru.zalmevia.mobile.patient.insuranceprogram.InsuranceProgramActivity;

public class PoliciesFragment extends Fragment {

    private static final String TAG = "PoliciesFragment";

    private PoliciesAdapter mAdapter;

    private NavController mNavController;

    private PoliciesViewModel mViewModel;

    private RecyclerView mRv;
    private Button mActivate;
    private EditText mLastName;
    private EditText mFirstName;
    private EditText mMiddleName;
    EditText mPolicyNumber;
    private Spinner mInsuranceProgramsSpinner;
    private Spinner mInsuranceCompaniesSpinner;
    private EditText mPhoneNumber;
    private View mNoPolicies;
    private View mActivatePolicy;
    private View mPolicyActivation;
    /**
     * Lists backing the spinners; each spinner shows a placeholder at position 0 ahead of these
     * entries, so spinner position p maps to list index p - 1.
     */
    private List<InsuranceProgramModel> mInsurancePrograms = new ArrayList<>();
    List<InsuranceCompanyModel> mInsuranceCompanies = new ArrayList<>();
    TextView mPolicyNumberTitle;
    /**
     * The phone as "7" followed by the ten digits typed into the mask, or null until the mask is
     * completely filled; this value, not the field text, is what gets sent.
     */
    private String mUnmaskedPhoneValue;
    View mEmployersBlock;
    View mInsuranceProgramBlock;
    /**
     * True when the selected company's isCopro() is true; it switches validateFields and the
     * activate click between the employer path and the program-plus-policy-number path.
     */
    boolean mCorporativeTelemedSelected;
    private Spinner mEmployerSpinner;
    private List<EmployerModel> mEmployers = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_policies, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The ViewModel is shared with the activity, but its ON_DESTROY handler is tied to this
        // fragment's lifecycle, so destroying the fragment clears every pending request.
        mNavController = Navigation.findNavController(this.getActivity(), R.id.nav_host_fragment);
        mViewModel = ViewModelProviders.of(this.getActivity()).get(PoliciesViewModel.class);
        this.getLifecycle().addObserver(mViewModel);

        mRv = view.findViewById(R.id.recycler_view);
        mActivatePolicy = view.findViewById(R.id.activate_policy);
        mPolicyActivation = view.findViewById(R.id.policy_activation_layout);
        mLastName = view.findViewById(R.id.last_name);
        mFirstName = view.findViewById(R.id.first_name);
        mMiddleName = view.findViewById(R.id.middle_name);
        mPolicyNumberTitle = view.findViewById(R.id.policy_number_title);
        mPolicyNumber = view.findViewById(R.id.policy_number);
        mInsuranceProgramsSpinner = view.findViewById(R.id.insurance_program);
        mInsuranceCompaniesSpinner = view.findViewById(R.id.insurance_company);
        mPhoneNumber = view.findViewById(R.id.phone_number);
        mActivate = view.findViewById(R.id.activate);
        mNoPolicies = view.findViewById(R.id.no_policies);
        mEmployersBlock = view.findViewById(R.id.employers_block);
        mInsuranceProgramBlock = view.findViewById(R.id.insuranceProgramBlock);
        mEmployerSpinner = view.findViewById(R.id.employer);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRv.setLayoutManager(layoutManager);
        // Row callbacks. Tapping the description opens the program screen for that policy. Tapping
        // activate sends the existing policy's own id, names and subprogram, together with the
        // phone from this form, which is null unless the phone mask is complete.
        mAdapter = new PoliciesAdapter(new OnInsuranceProgramClickListener() {
            @Override
            public void onDescriptionClick(PolicyModel model) {
                Intent intent = InsuranceProgramActivity.createIntent(requireActivity(), model);
                startActivity(intent);
            }

            @Override
            public void onActivateClick(PolicyModel model) {
                // The ViewModel posts nothing for a failed activation, so this observer only runs
                // on success; it collapses the form and reloads the list.
                mViewModel.activatePolicy(model.getPolicyId(), null, model.getLastName(), model.getFirstName(), model.getMiddleName(), mUnmaskedPhoneValue, model.getSubProgramId()).observe(getViewLifecycleOwner(), responseBodyResponse -> {
                    mPolicyActivation.setVisibility(View.GONE);
                    getPolicies();
                });
            }
        });
        mRv.setAdapter(mAdapter);

        // Policies and companies load once per view creation; programs and employers load later,
        // driven by spinner selections.
        getPolicies();
        getInsuranceCompaniesList();
        // Toggles the activation form between shown and gone.
        mActivatePolicy.setOnClickListener(v -> {
            if (mPolicyActivation.getVisibility() == View.GONE) {
                mPolicyActivation.setVisibility(View.VISIBLE);
            } else {
                mPolicyActivation.setVisibility(View.GONE);
            }
        });

        // The mask must be installed before prefilling so that a stored phone number passes
        // through it and sets mUnmaskedPhoneValue.
        setUpPhoneMask();
        preFillFields();

        // Watchers are attached after prefilling, so the prefilled text does not trigger
        // validation; the first check runs on the next edit or spinner selection. Middle name gets
        // no watcher because validateFields never checks it.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                validateFields();
            }
        };

        mLastName.addTextChangedListener(watcher);
        mFirstName.addTextChangedListener(watcher);
        mPolicyNumber.addTextChangedListener(watcher);
        mPhoneNumber.addTextChangedListener(watcher);

        mActivate.setOnClickListener(v -> {
            // Re-checks at click time and bails out when a required input is missing.
            if (!validateFields()){
                return;
            }

            // Corporate path: no policy number is sent, only the employer id from the spinner.
            // Spinner position 1 is the first employer, hence the - 1.
            if (mCorporativeTelemedSelected){
                mViewModel.activatePolicy(null, mEmployers.get(mEmployerSpinner.getSelectedItemPosition() - 1).getId(), mLastName.getText().toString(), mFirstName.getText().toString(), mMiddleName.getText().toString(), mUnmaskedPhoneValue, null)
                .observe(getViewLifecycleOwner(), responseBodyResponse -> {
                    mPolicyActivation.setVisibility(View.GONE);
                    getPolicies();
                });
            } else {
                // The standard path makes two requests in sequence. First the subprogram id is
                // looked up from the chosen program and the typed policy number, and only when it
                // arrives is the activation sent with it. Example: the program spinner at position
                // 3 uses mInsurancePrograms.get(2).
                InsuranceProgramModel insuranceProgram = mInsurancePrograms.get(mInsuranceProgramsSpinner.getSelectedItemPosition() - 1);
                mViewModel.getInsuranceCompaniesSubProgram(insuranceProgram.getId(), mPolicyNumber.getText().toString())
                        .observe(getViewLifecycleOwner(), subProgramId -> {
                            mViewModel.activatePolicy(mPolicyNumber.getText().toString(), null, mLastName.getText().toString(), mFirstName.getText().toString(), mMiddleName.getText().toString(), mUnmaskedPhoneValue, subProgramId).observe(getViewLifecycleOwner(), responseBodyResponse -> {
                                mPolicyActivation.setVisibility(View.GONE);
                                getPolicies();
                            });
                        });
            }
        });
    }

    /**
     * Updates the list only when at least one policy arrives; an empty result leaves the
     * no-policies view and the list visibility as they were.
     */
    private void getPolicies() {
        mViewModel.getPolicies().observe(getViewLifecycleOwner(), policyModels -> {
            if (policyModels.size() > 0) {
                mAdapter.setData(policyModels);
                mNoPolicies.setVisibility(View.GONE);
                mRv.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Builds the company spinner from a placeholder plus each title; an empty response leaves the
     * spinner without an adapter.
     */
    private void getInsuranceCompaniesList(){
        mViewModel.getInsuranceCompanies().observe(getViewLifecycleOwner(), insuranceCompanyModels -> {
            if (insuranceCompanyModels.size() > 0){
                mInsuranceCompanies = insuranceCompanyModels;
                List<String> list = new ArrayList<>();
                list.add(getContext().getString(R.string.choose));

                for (InsuranceCompanyModel item : insuranceCompanyModels){
                    list.add(item.getTitle());
                }

                String[] stringArray = list.toArray(new String[0]);

                ArrayAdapter<String> adapter =
                        new ArrayAdapter<String>(getContext(),
                                R.layout.my_spinner_item,
                                stringArray);
                adapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);

                mInsuranceCompaniesSpinner.setAdapter(adapter);

                mInsuranceCompaniesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long idInsuranceCompany) {
                        // Position 0 is the placeholder. For a corporate company, the policy
                        // number and program block are hidden up front. The program request still
                        // runs for every real company, because the corporate path needs the first
                        // program to find employers.
                        if (position > 0) {
                            mCorporativeTelemedSelected = mInsuranceCompanies.get(position - 1).isCopro();
                            if (mCorporativeTelemedSelected){
                                mPolicyNumber.setVisibility(View.GONE);
                                mPolicyNumberTitle.setVisibility(View.GONE);
                                mInsuranceProgramBlock.setVisibility(View.GONE);
                            }
                            getInsuranceProgramsList(mInsuranceCompanies.get(position - 1).getId());
                        } else {
                            // Back on the placeholder: return to the non-corporate state, hide
                            // everything that depends on a company, and re-check, which disables
                            // the button because a company is required.
                            mCorporativeTelemedSelected = false;
                            mPolicyNumber.setVisibility(View.GONE);
                            mPolicyNumberTitle.setVisibility(View.GONE);
                            mEmployersBlock.setVisibility(View.GONE);
                            mInsuranceProgramBlock.setVisibility(View.GONE);
                            validateFields();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        //nothing
                    }
                });
            }
        });
    }

    /**
     * Fills the program spinner for the chosen company, then branches on
     * mCorporativeTelemedSelected, which the company listener set before calling this.
     */
    final void getInsuranceProgramsList(Long insuranceCompanyId){
        mViewModel.getInsurancePrograms(insuranceCompanyId).observe(getViewLifecycleOwner(), insuranceProgramModels -> {
            if (insuranceProgramModels.size() > 0){
                mInsurancePrograms = insuranceProgramModels;
                List<String> list = new ArrayList<>();
                list.add(getContext().getString(R.string.choose));

                for (InsuranceProgramModel item : insuranceProgramModels){
                    list.add(item.getName());
                }

                String[] stringArray = list.toArray(new String[0]);

                ArrayAdapter<String> adapter =
                        new ArrayAdapter<String>(getContext(),
                                R.layout.my_spinner_item,
                                stringArray);
                adapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);

                mInsuranceProgramsSpinner.setAdapter(adapter);

                mInsuranceProgramsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long idInsuranceProgram) {
                        // A real program reveals the policy number field and the placeholder hides
                        // it; the employer block is hidden in both cases.
                        if (position > 0) {
                            mPolicyNumber.setVisibility(View.VISIBLE);
                            mPolicyNumberTitle.setVisibility(View.VISIBLE);
                            mEmployersBlock.setVisibility(View.GONE);
                        } else if (position == 0) {
                            mPolicyNumber.setVisibility(View.GONE);
                            mPolicyNumberTitle.setVisibility(View.GONE);
                            mEmployersBlock.setVisibility(View.GONE);
                        }
                        validateFields();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        //nothing
                    }
                });
                // Corporate companies skip the program choice: employers are fetched for the first
                // program in the list, and the program block stays hidden.
                if (mCorporativeTelemedSelected){
                    getEmployers(mInsurancePrograms.get(0).getId());
                } else {
                    mInsuranceProgramBlock.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Shows the employer block as soon as the response arrives, even if it is empty; an empty list
     * leaves the spinner with whatever adapter it already had, possibly none.
     */
    private void getEmployers(Long insuranceProgramId){
        mViewModel.getEmployers(insuranceProgramId).observe(this, employerModels -> {
            mEmployersBlock.setVisibility(View.VISIBLE);
            if (employerModels.size() > 0){
                mEmployers = employerModels;
                List<String> list = new ArrayList<>();
                list.add(getContext().getString(R.string.choose));

                for (EmployerModel item : employerModels){
                    list.add(item.getName());
                }

                String[] stringArray = list.toArray(new String[0]);

                ArrayAdapter<String> adapter =
                        new ArrayAdapter<String>(getContext(),
                                R.layout.my_spinner_item,
                                stringArray);
                adapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);

                mEmployerSpinner.setAdapter(adapter);

                mEmployerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long idEmployer) {
                        validateFields();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        //nothing
                    }
                });
            }
        });
    }

    /**
     * Checks in order and stops at the first failure: last name, first name, raw phone text,
     * completed phone mask, a chosen company, then either policy number and program (standard) or
     * an employer (corporate). It sets the button's enabled state to match and returns it.
     */
    final boolean validateFields(){
        if (TextUtils.isEmpty(mLastName.getText().toString())){
            mActivate.setEnabled(false);
            return false;
        } else if (TextUtils.isEmpty(mFirstName.getText().toString())){
            mActivate.setEnabled(false);
            return false;
        } else if (TextUtils.isEmpty(mPhoneNumber.getText().toString())){
            mActivate.setEnabled(false);
            return false;
        } else if (TextUtils.isEmpty(mUnmaskedPhoneValue)){
            mActivate.setEnabled(false);
            return false;
        } else if (mInsuranceCompaniesSpinner.getSelectedItemPosition() == 0){
            mActivate.setEnabled(false);
            return false;
        } else if (!mCorporativeTelemedSelected && TextUtils.isEmpty(mPolicyNumber.getText())){
            mActivate.setEnabled(false);
            return false;
        } else if (!mCorporativeTelemedSelected && mInsuranceProgramsSpinner.getSelectedItemPosition() == 0){
            mActivate.setEnabled(false);
            return false;
        } else if (mCorporativeTelemedSelected && mEmployerSpinner.getSelectedItemPosition() <= 0){
            mActivate.setEnabled(false);
            return false;
        }

        mActivate.setEnabled(true);
        return true;
    }

    /**
     * Copies the names and, when present, the contact phone from the stored profile; the phone
     * goes through the mask installed earlier.
     */
    private void preFillFields(){
        PSProfile profile = new PSProfile(getContext());
        mLastName.setText(profile.mLastName);
        mFirstName.setText(profile.mFirstName);
        mMiddleName.setText(profile.mMiddleName);

        if (!TextUtils.isEmpty(profile.mContactPhoneNumber)){
            mPhoneNumber.setText(profile.mContactPhoneNumber);
        }
    }

    /**
     * Restricts input to digits and the mask's own punctuation, then installs the mask. On each
     * change the mask reports whether all ten digit slots are filled. If they are,
     * mUnmaskedPhoneValue becomes "7" plus the extracted digits, e.g. "+7 (999) 123-45-67" gives
     * "79991234567"; otherwise it is null. The hint shows the mask's placeholder.
     */
    public void setUpPhoneMask(){
        mPhoneNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
        mPhoneNumber.setKeyListener(DigitsKeyListener.getInstance("1234567890+-() "));

        final MaskedTextChangedListener listener = MaskedTextChangedListener.Companion.installOn(
                mPhoneNumber,
                "+7 ([000]) [000]-[00]-[00]",
                (maskFilled, extractedValue, formattedValue) -> mUnmaskedPhoneValue = maskFilled ? "7" + extractedValue : null
        );
        mPhoneNumber.setHint(listener.placeholder());
    }
}
