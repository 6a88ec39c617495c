/*
 * Shows a dialog where the user reviews the contract person's last, first and middle names and
 * birth date, can open the offer document, and must tick the agreement box before accepting.
 * getInstance stores the person info, document size, document URL and callback in fields, and
 * onCreateView fills the views from them and wires every listener. The birth date picker writes
 * its result straight into that same person object, and the accept button hands the object to the
 * callback and closes the dialog. updateAcceptButton and isAllFieldsCorrect share one rule:
 * non-empty last and first names and a ticked box.
 */
package ru.zalmevia.mobile.patient.createrequest;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.gson.internal.bind.util.ISO8601Utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.payturepayment.requestprice.PaymentRequestPricePersonInfo;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSPickerDialog;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;

public class MidOfertaDialog extends DialogFragment {

    public static String TAG = "MidOfertaDialog";

    private TextView mAcceptBtn;

    /**
     * Receives the person info object once the accept conditions hold; it is called before the
     * dialog dismisses itself.
     */
    public interface OnAcceptTermsBtnClickListener {
        void onAcceptBtnClicked(PaymentRequestPricePersonInfo personInfo);
    }

    private EditText   mLastName, mFirstName, mMiddleName;
    private TextView   mBirthdayDate;
    private TextView   mOfertaFileSize;
    private View mDownloadOfertaContract;
    private CheckBox mAgreeOfertaTermsCheckbox;

    private OnAcceptTermsBtnClickListener mOnAcceptTermsBtnClickListener;

    private PaymentRequestPricePersonInfo mContractPersonInfo;
    private String mContractDocumentSize;
    private String mContractDocumentUrl;

    /**
     * Everything goes into plain fields rather than fragment arguments, so none of it survives a
     * recreation. documentSize is shown as given, and documentUrl is parsed only when the download
     * view is tapped.
     */
    public static MidOfertaDialog getInstance(PaymentRequestPricePersonInfo contractPerson,
                                              String documentSize, String documentUrl,
                                              OnAcceptTermsBtnClickListener listener) {
        MidOfertaDialog fragment = new MidOfertaDialog();
        fragment.mOnAcceptTermsBtnClickListener = listener;
        fragment.mContractPersonInfo = contractPerson;
        fragment.mContractDocumentSize = documentSize;
        fragment.mContractDocumentUrl = documentUrl;
        return fragment;
    }


    /**
     * A public no-argument constructor is what the fragment framework uses when it recreates the
     * dialog.
     */
    public MidOfertaDialog() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog rebuilt by the system has lost the person info and the listener, which live only
        // in fields: it closes, and the host asks again.
        if (mContractPersonInfo == null) dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A title-less Dialog with a transparent window background leaves the inflated layout as
        // the whole visible frame.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mid_oferta_dialog, container, false);

        mLastName = view.findViewById(R.id.last_name);
        mFirstName = view.findViewById(R.id.first_name);
        mMiddleName = view.findViewById(R.id.middle_name);
        mBirthdayDate = view.findViewById(R.id.birthday_date);
        mDownloadOfertaContract = view.findViewById(R.id.download_oferta_contract);
        mOfertaFileSize = view.findViewById(R.id.oferta_file_size);
        mAgreeOfertaTermsCheckbox = view.findViewById(R.id.agree_oferta_terms_checkbox);
        mAcceptBtn = view.findViewById(R.id.accept_btn);

        // One watcher is shared by the last and first name fields; the middle name is not watched
        // because the accept rule ignores it.
        TextWatcher termsTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateAcceptButton();
            }
        };

        // This relies on the person info set by getInstance.
        mLastName.setText(mContractPersonInfo.getLastName());
        mFirstName.setText(mContractPersonInfo.getFirstName());
        mMiddleName.setText(mContractPersonInfo.getMiddleName());
        // The birth date is shown only when present, formatted with the "d MMMM yyyy" pattern, so
        // the month appears as a full name.
        if (!TextUtils.isEmpty(mContractPersonInfo.getBirthDate())) {
            mBirthdayDate.setText(PSDateUtils.dateIsoStringToDateString(mContractPersonInfo.getBirthDate(), "d MMMM yyyy"));
        }

        mBirthdayDate.setOnClickListener(v -> {
            // The calendar starts at now and moves to the stored birth date when that parses; on a
            // parse failure the error is printed and the picker opens at today.
            Calendar calendar = Calendar.getInstance();
            if (!TextUtils.isEmpty(mContractPersonInfo.getBirthDate())) {
                try {
                    calendar.setTime(ISO8601Utils.parse(mContractPersonInfo.getBirthDate(), new ParsePosition(0)));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            new PSPickerDialog.Builder(getContext())
                .withTitle(getString(R.string.activity_profile_data_age))
                .withIcon(R.drawable.ic_birthday_pop_up)
                .addPicker(calendar, true, null, Calendar.getInstance().getTimeInMillis(), (view1, year, monthOfYear, dayOfMonth) -> {
                    // The change callback only updates the local calendar; nothing is stored until
                    // OK is pressed.
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, monthOfYear);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                })
                .withOkButton((view12) -> {
                    // OK stores the picked date back into the person object as an ISO 8601 string
                    // and reformats it for display, so a later tap opens the picker at that date.
                    mContractPersonInfo.setBirthDate(ISO8601Utils.format(calendar.getTime()));
                    mBirthdayDate.setText(PSDateUtils.dateIsoStringToDateString(mContractPersonInfo.getBirthDate(), "d MMMM yyyy"));
                })
                .build()
                .show();
        });

        mLastName.addTextChangedListener(termsTextWatcher);
        mFirstName.addTextChangedListener(termsTextWatcher);

        // The button is never disabled, only recolored, so a tap while the conditions fail does
        // nothing.
        mAcceptBtn.setOnClickListener(v -> {
            if (isAllFieldsCorrect()) {
                if (mOnAcceptTermsBtnClickListener != null) {
                    mOnAcceptTermsBtnClickListener.onAcceptBtnClicked(mContractPersonInfo);
                }
                dismiss();
            }
        });

        mAgreeOfertaTermsCheckbox.setOnCheckedChangeListener((compoundButton, b) -> updateAcceptButton());

        mOfertaFileSize.setText(mContractDocumentSize);

        mDownloadOfertaContract.setOnClickListener(v -> {
            // The document URL goes out through a standard VIEW intent, and the system chooses the
            // app that opens it.
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(mContractDocumentUrl)));
        });

        view.findViewById(R.id.cancel_btn).setOnClickListener(v -> {
            dismiss();
        });

        return view;
    }

    /**
     * This only recolors the button. Until the first edit or checkbox change, the color comes from
     * the layout.
     */
    private void updateAcceptButton() {
        if (isAllFieldsCorrect()) {
            mAcceptBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.main_blue_color));
        } else {
            mAcceptBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled_color));
        }
    }

    /**
     * The middle name and birth date play no part here. For example, both names filled but the box
     * unticked gives false.
     */
    private boolean isAllFieldsCorrect() {
        return mLastName.getText().length() > 0
            && mFirstName.getText().length() > 0
            && mAgreeOfertaTermsCheckbox.isChecked();
    }
}
