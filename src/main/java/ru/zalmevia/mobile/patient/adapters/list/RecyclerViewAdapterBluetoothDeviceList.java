/*
 * Lists discovered Bluetooth devices by name and can append one trailing progress row. Devices are
 * added one at a time through addDevice, which drops unnamed devices and any whose address is
 * already listed, so each address appears once. addFooter toggles a flag that getItemCount and
 * getItemViewType use to place the progress row right after the last device. Taps on a device row
 * go to the listener given in the constructor.
 */
package ru.zalmevia.mobile.patient.adapters.list;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.zalmevia.mobile.patient.R;

public class RecyclerViewAdapterBluetoothDeviceList extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type of the progress row; every other position uses the default type from super.
     */
    private static final int ITEM_FOOTER = 9999;
    /**
     * When true the item count is one more than the device count, and that extra last position is
     * the progress row.
     */
    private boolean mShowing = false;
    private ArrayList<BluetoothDevice> mDevices = new ArrayList<>();
    private ArrayList<String> mDevicesNames = new ArrayList<>();
    private BluetoothRecyclerViewListener mListener;

    public RecyclerViewAdapterBluetoothDeviceList(BluetoothRecyclerViewListener listener){
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if(viewType == ITEM_FOOTER){
            View viewFooter = inflater.inflate(R.layout.list_item_bluetooth_footer, parent, false);
            return new ProgressBarHolder((viewFooter));
        }

        View view = inflater.inflate(R.layout.list_item_bluetooth_device, parent, false);
        return new BluetoothDeviceHolder((view));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The progress row needs no data, so only device rows are bound.
        if (holder instanceof  BluetoothDeviceHolder) {
            final BluetoothDevice device  = mDevices.get(position);
            BluetoothDeviceHolder deviceHolder = (BluetoothDeviceHolder)holder;
            deviceHolder.setDeviceName(device.getName());
            // A new listener is set on each bind so a recycled row reports the device now bound to
            // it, not an earlier one.
            deviceHolder.getLlRoot().setOnClickListener     (new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mListener != null)
                        mListener.onItemClick(device);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position equal to the device count is one past the last device; with 3 devices, position
        // 3 is the footer.
        if(position == mDevices.size()){
            return ITEM_FOOTER;
        }
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return mShowing ? mDevices.size() + 1 : mDevices.size();
    }

    public void addFooter(boolean show){
        if(show){
            mShowing = true;
            // The footer's position is the device count, just after the last device.
            notifyItemInserted(mDevices.size()); // footer position
        }else{
            mShowing = false;
            // mShowing is cleared first, so getItemCount now equals the device count, which is the
            // index the footer held.
            notifyItemRemoved(getItemCount()); // plus footer
        }
    }

    /**
     * Unnamed devices are reported as present, so callers see nothing new to add; named ones are
     * looked up by address.
     */
    public boolean hasDevice(BluetoothDevice device){
        if(device.getName() != null) return checkIfContains(device);
        else return true;
    }

    public void addDevice(BluetoothDevice device){
        // Same rule as hasDevice: a device needs a name and an address not already listed.
        if(device.getName() != null && !checkIfContains(device)) {
            mDevices.add(device);
            mDevicesNames.add(device.getName());
            // The new device goes last, at size - 1, which is before the footer when it is shown.
            notifyItemInserted(mDevices.size()-1);
        }
    }

    public boolean checkIfContains(BluetoothDevice device){
        String deviceAdress = device.getAddress();

        // Linear scan by address, one comparison per listed device.
        for (BluetoothDevice d: mDevices) {
            if(d.getAddress().equals(deviceAdress))
                return true;
        }

        return false;
    }

    /**
     * The footer flag is untouched, so a shown progress row stays after clearing.
     */
    public void clear(){
        mDevices.clear();
        mDevicesNames.clear();
        notifyDataSetChanged();
    }

    public boolean hasDevices(){
        return mDevices.size() > 0;
    }

    public class BluetoothDeviceHolder extends RecyclerView.ViewHolder {
        private TextView mTextViewText;
        private LinearLayout mLlRoot;

        public LinearLayout getLlRoot() {
            return mLlRoot;
        }

        public BluetoothDeviceHolder(final View itemView) {
            super((itemView));
            mLlRoot           = (LinearLayout)itemView.findViewById(R.id.llRoot);
            mTextViewText     = (TextView)itemView.findViewById(R.id.textViewText);
        }

        public void setDeviceName(String name){
            mTextViewText.setText(name);
        }
    }

    public class ProgressBarHolder extends RecyclerView.ViewHolder {
        public ProgressBar mProgressBar;

        public ProgressBarHolder(View v) {
            super(v);
            mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        }

        public void setVisible(boolean visible){
            mProgressBar.setVisibility(visible? View.VISIBLE : View.GONE);
        }
    }

    public interface BluetoothRecyclerViewListener {
        void onItemClick(BluetoothDevice device);
    }
}
