/*
 * Keeps a list of Bluetooth devices for a RecyclerView, with no two sharing an address, and shows
 * each device's name in a row. A tap on a row is passed to a registered callback. addDevice
 * appends new devices and clear empties the list, and both redraw the whole list.
 */
package ru.zalmevia.mobile.patient.ktg.sonomed

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.zalmevia.mobile.patient.R

class LeDeviceListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val data = mutableListOf<BluetoothDevice>()
    private var onDeviceClick: ((BluetoothDevice) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.bluetooth_device_item, parent, false)
        return BluetoothDeviceViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is BluetoothDeviceViewHolder -> holder.bind(data[holder.adapterPosition])
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    fun addDevice(foundDevice: BluetoothDevice) {
        // Matches on hardware address, so a device that repeated scans report again is ignored and
        // the list size stays the same.
        if (data.none { device -> device.address == foundDevice.address }) {
            data.add(foundDevice)
            notifyDataSetChanged()
        }
    }

    /**
     * Returns the adapter itself so the call can be chained after construction.
     */
    fun setOnDeviceClickListener(onDeviceClick: (BluetoothDevice) -> Unit): LeDeviceListAdapter {
        this.onDeviceClick = onDeviceClick
        return this
    }

    inner class BluetoothDeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(device: BluetoothDevice) {
            val view = itemView.findViewById<TextView>(R.id.deviceName)
            view.text = device.name
            itemView.setOnClickListener {
                // Reads the position and the callback when the row is tapped, not when it is
                // bound, so a listener set later still works. getOrNull skips the call when the
                // position is no longer valid, for example -1 after clear.
                data.getOrNull(adapterPosition)?.let { onDeviceClick?.invoke(it) }
            }
        }
    }

    fun clear() {
        data.clear()
        notifyDataSetChanged()
    }


}
