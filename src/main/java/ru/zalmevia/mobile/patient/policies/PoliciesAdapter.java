/*
 * RecyclerView adapter that renders insurance policies as rows of one layout. setData swaps in the
 * caller's list and redraws everything. Each bind fills the name, policy number, purchase date,
 * start–end period and a status label. The description row appears only when a description exists,
 * and the activate button only for pending policies. Taps go to the listener given at
 * construction.
 */
package ru.zalmevia.mobile.patient.policies;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.policy.PolicyModel;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.policy.PolicyStatus;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;

public class PoliciesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "PoliciesAdapter";

    /**
     * Starts empty so getItemCount works before setData; setData replaces it with the caller's
     * list without copying, so later changes to that list show only after another notify.
     */
    private List<PolicyModel> mData = new ArrayList<>();
    private final OnInsuranceProgramClickListener onClickListener;

    public PoliciesAdapter(final OnInsuranceProgramClickListener onInsuranceProgramClickListener) {
        this.onClickListener = onInsuranceProgramClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = inflater.inflate(R.layout.policy_item, parent, false);

        return new PoliciesAdapterItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PoliciesAdapterItemViewHolder) {
            final PoliciesAdapterItemViewHolder itemViewHolder = (PoliciesAdapterItemViewHolder) holder;
            // Reads the position the holder currently has in the adapter rather than the position
            // argument.
            final PolicyModel model = mData.get(holder.getAdapterPosition());
            itemViewHolder.bind(model);
        }
    }

    /**
     * data must be non-null because getItemCount calls size on it.
     */
    public void setData(List<PolicyModel> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    private class PoliciesAdapterItemViewHolder extends RecyclerView.ViewHolder {

        private TextView mName;
        private TextView mNumber;
        private TextView mDuration;
        private TextView mBuyDate;
        private TextView mStatus;
        private View viewDescription;
        private View viewDescriptionDivider;
        private Button activate;

        private PoliciesAdapterItemViewHolder(@NonNull View itemView) {
            super(itemView);

            mName = itemView.findViewById(R.id.policy_name);
            mNumber = itemView.findViewById(R.id.policy_number);
            mDuration = itemView.findViewById(R.id.policy_duration);
            mBuyDate = itemView.findViewById(R.id.policy_buy_date);
            mStatus = itemView.findViewById(R.id.policy_status);
            viewDescription = itemView.findViewById(R.id.viewDescription);
            viewDescriptionDivider = itemView.findViewById(R.id.viewDescriptionDivider);
            activate = itemView.findViewById(R.id.activate);
        }

        private void bind(final PolicyModel model) {
            // Listeners are reset on every bind, so they capture the model of the current row and
            // a recycled holder never fires for its old item. Description taps that arrive after
            // the row has left the adapter are ignored.
            viewDescription.setOnClickListener(v -> {
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;

                onClickListener.onDescriptionClick(model);
            });

            activate.setOnClickListener(v -> onClickListener.onActivateClick(model));

            mName.setText(model.getProgramName());
            mNumber.setText(model.getPolicyId());

            // The purchase date is optional: an empty or null string clears the text, so a
            // recycled row shows no stale date.
            if (!TextUtils.isEmpty(model.getBuyDate())) {
                mBuyDate.setText(PSDateUtils.dateIsoStringToDateString(model.getBuyDate(),
                        "dd.MM.yyyy"));
            } else {
                mBuyDate.setText("");
            }

            // Both ISO dates are converted to day.month.year, giving text shaped like dd.MM.yyyy -
            // dd.MM.yyyy.
            String formattedStartDate = PSDateUtils.dateIsoStringToDateString(model.getStartDate(),
                    "dd.MM.yyyy");
            String formattedEndDate = PSDateUtils.dateIsoStringToDateString(model.getEndDate(),
                    "dd.MM.yyyy");

            mDuration.setText(formattedStartDate + " - " + formattedEndDate);

            int statusText;
            int statusTextColor;
            // Any status other than ACTIVE or PENDING falls into the closed label and color.
            switch (model.getStatus()) {
                case ACTIVE:
                    statusText = R.string.policy_activated;
                    statusTextColor = R.color.policy_activated_txt_color;
                    break;

                case PENDING:
                    statusText = R.string.policy_pending;
                    statusTextColor = R.color.policy_pending_txt_color;
                    break;

                default:
                    statusText = R.string.policy_closed;
                    statusTextColor = R.color.policy_closed_txt_color;
                    break;
            }

            mStatus.setText(itemView.getResources().getString(statusText));

            mStatus.setTextColor(ContextCompat.getColor(itemView.getContext(), statusTextColor));

            // The description row and its divider are hidden together when the description is null
            // or empty, so onDescriptionClick cannot be triggered from such rows.
            if (TextUtils.isEmpty(model.getDescription())) {
                viewDescription.setVisibility(View.GONE);
                viewDescriptionDivider.setVisibility(View.GONE);
            } else {
                viewDescription.setVisibility(View.VISIBLE);
                viewDescriptionDivider.setVisibility(View.VISIBLE);
            }

            // Only pending policies offer activation.
            if (model.getStatus() == PolicyStatus.PENDING) {
                activate.setVisibility(View.VISIBLE);
            } else {
                activate.setVisibility(View.GONE);
            }
        }
    }
}
