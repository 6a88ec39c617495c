/*
 * Receives the Bluetooth LE GATT events for one connection and turns them into state changes and
 * calls on the activity, which owns all transfer state. After a connect, service discovery fills
 * the activity's characteristics map, and reaching four entries starts negotiation. Descriptor
 * writes, RX credits writes and certain TX writes then resume it step by step. Incoming
 * notifications use up a credit counter that is refilled to 128. A disconnect clears the transfer
 * fields and, unless the activity is finished, reconnects to a bonded device three seconds later.
 */
package ru.zalmevia.mobile.patient.ktg.sonomed

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Timer
import java.util.TimerTask
import ru.zalmevia.mobile.patient.R

class SonomedGattCallback(private val activity: SonomedResearchActivity) : BluetoothGattCallback() {

    /**
     * Exact string match against the lowercase UUID text, used only to label log lines; any other
     * UUID, including other descriptors, gets the generic label.
     */
    fun getUUIDName(uuid: String): String {
        return when (uuid) {
            "00000001-0000-1000-8000-008025000000" -> {
                "[TX_UUID]"
            }
            "00000002-0000-1000-8000-008025000000" -> {
                "[RX_UUID]"
            }
            "00000004-0000-1000-8000-008025000000" -> {
                "[TX_CREDITS_UUID]"
            }
            "00000003-0000-1000-8000-008025000000" -> {
                "[RX_CREDITS_UUID]"

            }
            "00002902-0000-1000-8000-00805f9b34fb" -> {
                "[CLIENT_CHARACTERISTIC_CONFIG]"
            }
            else -> {
                "Unknown Characteristic"
            }
        }
    }

    /**
     * All three overloads log nothing when the object or its value is null, so a null
     * characteristic from the framework is skipped.
     */
    private fun log(characteristic: BluetoothGattCharacteristic?, status: Int) {

        if (characteristic?.value != null) {
            activity.printBytes(
                characteristic.value,
                SonomedResearchActivity.TAG,
                "onCharacteristicWrite ${getUUIDName(characteristic.uuid.toString())}, status = $status, value = "
            )
        }
    }

    private fun log(characteristic: BluetoothGattCharacteristic?) {

        if (characteristic?.value != null) {
            activity.printBytes(
                characteristic.value,
                SonomedResearchActivity.TAG,
                "onCharacteristicChanged ${getUUIDName(characteristic.uuid.toString())}, value = "
            )
        }
    }

    private fun log(descriptor: BluetoothGattDescriptor?, status: Int) {

        if (descriptor?.value != null) {
            activity.printBytes(
                descriptor.value,
                SonomedResearchActivity.TAG,
                "onDescriptorWrite ${getUUIDName(descriptor.uuid.toString())}, status = $status, value = "
            )
        }
    }

    override fun onConnectionStateChange(
        gatt: BluetoothGatt,
        status: Int,
        newState: Int
    ) {
        // The status argument is ignored, and states other than connected and disconnected (such
        // as connecting) change nothing.
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                activity.connectionState = BluetoothProfile.STATE_CONNECTED
                Log.d(
                    SonomedResearchActivity.TAG, "Connected to GATT server."
                )
                // Discovery is started on the activity's stored gatt rather than the callback
                // argument; if that is null, the safe call skips discovery and the log prints
                // null.
                Log.d(
                    SonomedResearchActivity.TAG,
                    ("Attempting to start service discovery: "
                            + activity.bluetoothGatt?.discoverServices())
                )
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                activity.connectionState = BluetoothProfile.STATE_DISCONNECTED
                Log.d(SonomedResearchActivity.TAG, "Disconnected from GATT server.")

                // Reset the transfer state
                activity.xmodemMode = false
                activity.totalBytesCount = 0
                activity.cmdCounter = 0
                activity.xModemEotValueReceived = false
                activity.writeInProgress = false

                // The negotiation buffers and the last packet number are cleared too, so a later
                // connection does not continue from a half-received packet.
                activity.isRepeatingCmd = false
                activity.isReaddDataReceived = false
                activity.currentPacket = byteArrayOf()
                activity.readd = byteArrayOf()
                activity.readRsHdr = byteArrayOf()
                activity.lastPacketNum = null

                // GATT callbacks arrive off the main thread, so view changes are posted to the UI
                // thread.
                activity.runOnUiThread {
                    if (activity.isFinished) {
                        activity.findViewById<ProgressBar>(R.id.progress).visibility =
                            View.GONE
                        activity.findViewById<TextView>(R.id.loadingText).visibility =
                            View.GONE
                        activity.findViewById<Button>(R.id.search).visibility = View.VISIBLE
                        activity.findViewById<RecyclerView>(R.id.devicesRv).visibility = View.VISIBLE
                    }
                }

                // Reconnect to the paired monitor after a short delay
                if (!activity.isFinished) {
                    // One-shot timer: run cancels it, so its thread ends after the single delayed
                    // attempt.
                    val timer = Timer()
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            timer.cancel()
                            val pairedDevices = BluetoothAdapter.getDefaultAdapter().bondedDevices
                            // Every bonded device with the matching name is shown as loading and
                            // passed to connectGatt; with none, nothing happens and the search UI
                            // stays as set above.
                            pairedDevices.forEach { device ->
                                if (device.name == "SNM-250") {
                                    activity.runOnUiThread {
                                        activity.findViewById<ProgressBar>(R.id.progress).visibility =
                                            View.VISIBLE
                                        activity.findViewById<TextView>(R.id.loadingText).visibility =
                                            View.VISIBLE
                                        activity.findViewById<Button>(R.id.search).visibility =
                                            View.GONE

                                        activity.findViewById<RecyclerView>(R.id.devicesRv).visibility =
                                            View.GONE
                                    }
                                    activity.connectGatt(device)
                                }
                            }
                        }
                    }, 3000)
                }
            }
        }
    }

    override fun onServicesDiscovered(
        gatt: BluetoothGatt,
        status: Int
    ) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            val services = gatt.services
            // If the expected service UUID is absent, nothing further happens and negotiation
            // never starts.
            services.firstOrNull { it.uuid.toString() == "0000fefb-0000-1000-8000-00805f9b34fb" }?.let { service ->
                if (activity.isLogsEnabled) Log.d(
                    SonomedResearchActivity.TAG, "service uuid = ${service.uuid}"
                )
                // Cleared first so a repeated discovery does not mix old characteristic objects
                // with new ones.
                activity.characteristics.clear()
                service.characteristics.forEach {
                    if (activity.isLogsEnabled) Log.d(
                        SonomedResearchActivity.TAG, "characteristic uuid = ${it.uuid}"
                    )
                    activity.characteristics[it.uuid.toString()] = it
                    // Checked after each insertion, so negotiation resumes when the map reaches
                    // exactly four entries; a service with fewer than four distinct UUIDs never
                    // triggers it.
                    if (activity.characteristics.size == 4){
                        activity.resumeNegotiation()
                    }
                }
            }
        } else {
            Log.w(SonomedResearchActivity.TAG, "onServicesDiscovered received: $status")
        }
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        super.onCharacteristicWrite(gatt, characteristic, status)
        log(characteristic, status)

        // Cleared before any follow-up call so the next write can be issued; the write status is
        // not checked, so a failed write also moves the flow on.
        activity.writeInProgress = false
        // A null characteristic becomes the text "null" and matches no branch.
        when (characteristic?.uuid.toString()) {
            "00000003-0000-1000-8000-008025000000" -> {
                // Outside xmodem mode, an RX credits write is one step of negotiation; in xmodem
                // mode it resumes the transfer only if no data notification has cleared the flag
                // since the credits were sent.
                if (!activity.xmodemMode) {
                    activity.resumeNegotiation()
                } else {
                    if (activity.rxCreditsWritedShouldContinueXmodem) {
                        if (activity.isLogsEnabled) Log.d(
                            SonomedResearchActivity.TAG,
                            "Отправили кредиты, продолжаем xmodem.."
                        )
                        activity.resumeXmodem()
                    } else {
                        if (activity.isLogsEnabled) Log.d(
                            SonomedResearchActivity.TAG,
                            "Отправили кредиты, xmodem был продолжен без нас"
                        )
                    }

                }
            }
            "00000001-0000-1000-8000-008025000000" -> {
                // Only the READD and READ_RS_HDR writes on TX advance negotiation; other TX writes
                // just release writeInProgress.
                if (activity.isREADD(characteristic) || activity.isREAD_RS_HDR(characteristic)) {
                    activity.resumeNegotiation()
                }
            }
        }
    }


    override fun onCharacteristicChanged(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?
    ) {
        super.onCharacteristicChanged(gatt, characteristic)
        log(characteristic)
        // Credit-update notifications cost nothing; every other notification uses one of our
        // credits and clears the resume flag, so a later credits-write completion will not call
        // resumeXmodem.
        if (!activity.isUpdateCredits(characteristic)) {
            activity.rxCreditsWritedShouldContinueXmodem = false
            activity.myCredits--
            if (activity.isLogsEnabled) Log.d(
                SonomedResearchActivity.TAG,
                "Моих кредитов осталось: ${activity.myCredits}"
            )
            activity.handleData(characteristic)
            // Starting from 128, the 128th data notification brings the counter to 0, so it is
            // reset to 128 before the new credits are sent.
            if (activity.myCredits == 0) {
                if (activity.isLogsEnabled) Log.d(
                    SonomedResearchActivity.TAG,
                    "Мои кредиты закончились, отправляю опять 128"
                )
                activity.myCredits = 128
                activity.sendRxCredits()
            }

        }
    }

    override fun onDescriptorWrite(
        gatt: BluetoothGatt?,
        descriptor: BluetoothGattDescriptor?,
        status: Int
    ) {
        super.onDescriptorWrite(gatt, descriptor, status)
        log(descriptor, status)

        // Any descriptor write completion advances negotiation, whatever its status.
        activity.resumeNegotiation()
    }

}
