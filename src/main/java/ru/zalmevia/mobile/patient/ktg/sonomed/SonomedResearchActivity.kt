/*
 * Runs the monitor download as a chain of Bluetooth callbacks. After the location permission
 * check, scanLeDevice lists nearby devices named SNM-250, and a tap calls connectGatt, whose
 * events go to SonomedGattCallback, which is built with this activity. cmdCounter walks the steps:
 * subscribing to credits, granting them, subscribing to data, then sending READ_RS_HDR and READD.
 * Each YES answer switches handleData into XMODEM mode, which assembles packets into readRsHdr or
 * readd before drawChart returns the PNG path. All of this state is plain fields shared between
 * the GATT callback and the UI thread, and write lets only one request be outstanding at a time.
 */
package ru.zalmevia.mobile.patient.ktg.sonomed

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dormevio.catvis.AnisBuffer
import com.dormevio.catvis.CtgDrawer
import com.karumi.dexter.Dexter
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import java.util.UUID
import ru.zalmevia.mobile.patient.BuildConfig
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.ktg.DexterErrorIgnorer

/**
 * Finds the SNM-250 monitor over Bluetooth LE, downloads its research and returns the chart drawn
 * as a PNG. The monitor's serial service works with credits: every notification it sends spends
 * one of the credits granted here. A command is answered "\r\nYES\r\n" or "\r\nNO\r\n"; the data
 * then comes by XMODEM-CRC and is followed by "\r\nOK\r\n".
 */
class SonomedResearchActivity : AppCompatActivity() {

    /**
     * write compares this with STATE_CONNECTED and stops retrying once the link is no longer
     * connected.
     */
    var connectionState = BluetoothProfile.STATE_DISCONNECTED
    var bluetoothGatt: BluetoothGatt? = null
    /**
     * GATT characteristics keyed by UUID string; enableUpdates and write do nothing for a UUID
     * that is not in this map.
     */
    val characteristics = mutableMapOf<String, BluetoothGattCharacteristic>()
    /**
     * Defaults to the debug build flag and gates printBytes and the packet log in handleData.
     */
    var isLogsEnabled = BuildConfig.DEBUG
    /**
     * Set only by the search button, so it stays false for the permission check that onCreate
     * starts by itself.
     */
    var searchWasPressed = false

    /**
     * Set once the research is taken or the monitor has none, so a disconnect is not reconnected.
     */
    var isFinished = false

    /**
     * Step of the negotiation, see resumeNegotiation.
     */
    var cmdCounter = 0
    /**
     * True while a characteristic write is pending; write then retries later instead of starting a
     * second request.
     */
    var writeInProgress = false
    /**
     * Notifications the monitor may still send before more credits are granted. Step 1 resets this
     * to CREDITS, and sendRxCredits sends its current value.
     */
    var myCredits = CREDITS
    /**
     * Set by continueXmodem when an ACK or NAK is owed but no credits are left to receive more
     * data.
     */
    var rxCreditsWritedShouldContinueXmodem = false

    /**
     * While true, handleData treats notifications as XMODEM bytes rather than text answers;
     * resumeXmodem clears it after answering EOT.
     */
    var xmodemMode = false
    /**
     * Set on EOT and cleared by startXmodem. After the header transfer it stays true, which is how
     * step 4 tells the closing OK apart from the first answer.
     */
    var xModemEotValueReceived = false

    /**
     * The last packet was damaged and is asked for again.
     */
    var isRepeatingCmd = false
    /**
     * Bytes of the packet being assembled across notifications; emptied after each full packet.
     */
    var currentPacket = byteArrayOf()
    /**
     * Number of the last accepted packet. startXmodem resets it to null so the first packet of
     * each transfer is always taken.
     */
    var lastPacketNum: Int? = null
    /**
     * Running count of XMODEM bytes over both transfers, used only in the log line.
     */
    var totalBytesCount = 0
    /**
     * Data of the research header; it stays empty when the monitor has none.
     */
    var readRsHdr = byteArrayOf()
    var readd = byteArrayOf()
    /**
     * Set on the EOT of the READD transfer; it tells step 6 that the next answer is the closing
     * OK.
     */
    var isReaddDataReceived = false

    /**
     * Main-looper handler for the scan timeout and the write retries; onDestroy removes both.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val gattCallback = SonomedGattCallback(this)
    private val devicesAdapter = LeDeviceListAdapter()
    /**
     * Only devices advertising the name SNM-250 are listed; others are ignored.
     */
    private val leScanCallback = BluetoothAdapter.LeScanCallback { device, _, _ ->
        if (device.name == DEVICE_NAME) {
            runOnUiThread { devicesAdapter.addDevice(device) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sonomed_research)
        findViewById<Button>(R.id.search).setOnClickListener {
            searchWasPressed = true
            checkLocationPermission()
        }
        // The check also runs at start, so the scan may begin without a tap, and searchWasPressed
        // stays false in that case.
        checkLocationPermission()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Set before closing, so a disconnect reported during teardown cannot reconnect through
        // connectGatt.
        isFinished = true
        // Drops the pending scan stop and any write retries so none of them run after the screen
        // is gone.
        handler.removeCallbacksAndMessages(null)
        BluetoothAdapter.getDefaultAdapter()?.stopLeScan(leScanCallback)
        bluetoothGatt?.close()
        bluetoothGatt = null
    }

    private fun checkLocationPermission() {
        Dexter.withActivity(this)
            .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            .withListener(SonomedLocationPermissionListener(this))
            .withErrorListener(DexterErrorIgnorer)
            .check()
    }

    fun initDevicesAdapter() {
        val devicesRv = findViewById<RecyclerView>(R.id.devicesRv)
        // Runs only once; later scans reuse the same list and click listener.
        if (devicesRv.adapter != null) return
        devicesRv.layoutManager = LinearLayoutManager(this)
        devicesRv.adapter = devicesAdapter.setOnDeviceClickListener { device ->
            BluetoothAdapter.getDefaultAdapter()?.stopLeScan(leScanCallback)
            // A new pick clears the finished flag left by an earlier research, so connectGatt goes
            // ahead.
            isFinished = false
            findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
            findViewById<TextView>(R.id.loadingText).visibility = View.VISIBLE
            findViewById<Button>(R.id.search).visibility = View.GONE
            devicesRv.visibility = View.GONE
            connectGatt(device)
        }
    }

    fun scanLeDevice() {
        // getDefaultAdapter is null on a device without Bluetooth, and then nothing happens.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ?: return
        initDevicesAdapter()
        val search = findViewById<Button>(R.id.search)
        // The button stays disabled for the 10-second SCAN_PERIOD; after that the scan stops and
        // the button is enabled again.
        search.isEnabled = false
        handler.postDelayed({
            bluetoothAdapter.stopLeScan(leScanCallback)
            search.isEnabled = true
        }, SCAN_PERIOD)
        bluetoothAdapter.startLeScan(leScanCallback)
    }

    /**
     * A reconnect that comes after the screen is done is dropped.
     */
    fun connectGatt(device: BluetoothDevice) {
        if (isFinished) return
        // Any earlier connection is closed first so only one BluetoothGatt stays open; autoConnect
        // false asks for a direct connection.
        bluetoothGatt?.close()
        bluetoothGatt = device.connectGatt(this, false, gattCallback)
    }

    /**
     * Each step ends with a request whose completion calls this again, except 4 and 6, where the
     * monitor's answer to the command comes through handleData.
     */
    fun resumeNegotiation() {
        // Steps in order: 0 subscribes to credit indications, 1 grants 128 credits, 2 subscribes
        // to data notifications, 3 sends READ_RS_HDR, 5 sends READD and 7 draws. Steps 4, 6 and
        // anything past 7 reach else, which returns before the increment, so cmdCounter holds
        // until handleAnswer moves it.
        when (cmdCounter) {
            0 -> enableUpdates(TX_CREDITS_UUID, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
            1 -> {
                // Credits start over at CREDITS on each negotiation.
                myCredits = CREDITS
                sendRxCredits()
            }
            2 -> enableUpdates(RX_UUID, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            3 -> write(TX_UUID, READ_RS_HDR)
            5 -> write(TX_UUID, READD)
            7 -> drawChart()
            else -> return
        }
        cmdCounter++
    }

    /**
     * Answers the last packet, or the end of the transfer.
     */
    fun resumeXmodem() {
        // NAK asks again for a packet whose CRC failed. EOT clears isRepeatingCmd, so the end of a
        // transfer always gets ACK.
        write(TX_UUID, byteArrayOf(if (isRepeatingCmd) NAK else ACK))
        if (xModemEotValueReceived) {
            // Once the EOT is answered, the next notification is a text answer for handleAnswer.
            xmodemMode = false
        }
    }

    fun sendRxCredits() {
        // toByte keeps the low 8 bits, so CREDITS of 128 goes out as the single byte 0x80.
        write(RX_CREDITS_UUID, byteArrayOf(myCredits.toByte()))
    }

    fun isREADD(characteristic: BluetoothGattCharacteristic?): Boolean {
        // True only when the characteristic's current value equals the READD command bytes; a null
        // characteristic or value gives false.
        return characteristic?.value?.contentEquals(READD) == true
    }

    fun isREAD_RS_HDR(characteristic: BluetoothGattCharacteristic?): Boolean {
        return characteristic?.value?.contentEquals(READ_RS_HDR) == true
    }

    fun isUpdateCredits(characteristic: BluetoothGattCharacteristic?): Boolean {
        // A null characteristic turns into the string "null" and so gives false.
        return characteristic?.uuid.toString() == TX_CREDITS_UUID
    }

    fun printBytes(bytes: ByteArray, tag: String, message: String) {
        // Each byte is printed as two hex digits; for example, bytes 0x0D 0x0A print as "0D 0A".
        if (isLogsEnabled) Log.d(tag, message + bytes.joinToString(" ") { String.format("%02X", it) })
    }

    fun handleData(characteristic: BluetoothGattCharacteristic?) {
        val value = characteristic?.value ?: return
        // Outside a transfer, every notification is treated as a command answer.
        if (!xmodemMode) {
            handleAnswer(value)
            return
        }
        totalBytesCount += value.size
        // EOT counts only at a packet boundary, so a 0x04 inside packet data is not taken as the
        // end of the transfer.
        if (currentPacket.isEmpty() && value[0] == EOT) {
            xModemEotValueReceived = true
            isRepeatingCmd = false
            // cmdCounter tells which transfer ended: 6 means READD, anything else means the
            // header.
            if (cmdCounter == 6) isReaddDataReceived = true
            continueXmodem()
            return
        }
        // A packet is SOH (128 data bytes) or STX (1024), its number and complement, data, CRC
        currentPacket += value
        // Sizes: an SOH packet is 3 header bytes + 128 data + 2 CRC = 133, and STX is 3 + 1024 + 2
        // = 1029. Any first byte other than STX is sized as SOH.
        val packetSize = if (currentPacket[0] == STX) 1029 else 133
        // Waits for more notifications until the packet is complete.
        if (currentPacket.size < packetSize) return
        val packetNum = currentPacket[1].toInt() and 0xff
        // For a 133-byte packet these are indexes 3 to 130, the 128 data bytes; the CRC is read
        // big-endian from indexes 131 and 132.
        val data = currentPacket.copyOfRange(3, packetSize - 2)
        val crc = ((currentPacket[packetSize - 2].toInt() and 0xff) shl 8) or (currentPacket[packetSize - 1].toInt() and 0xff)
        // A CRC mismatch marks the packet for NAK and keeps it out of both buffers.
        isRepeatingCmd = AnisBuffer.calcCrc16(data, 0, data.size).toInt() != crc
        // A packet sent again because its answer was lost is not added twice
        if (!isRepeatingCmd && packetNum != lastPacketNum) {
            if (cmdCounter == 6) readd += data else readRsHdr += data
            lastPacketNum = packetNum
        }
        // Emptied after every full packet, good or bad, so the next notification starts a new
        // packet.
        currentPacket = byteArrayOf()
        if (isLogsEnabled) Log.d(TAG, "xmodem packet $packetNum, $totalBytesCount bytes received")
        continueXmodem()
    }

    /**
     * Step 4 waits for the research header, which may be absent: the chart is then drawn without
     * the analysis. Step 6 waits for the record itself.
     */
    private fun handleAnswer(answer: ByteArray) {
        if (cmdCounter == 4) {
            // First answer YES starts the header download. Any other first answer, or the OK after
            // EOT, moves on to READD.
            if (!xModemEotValueReceived && YesMessageCheck(answer)()) {
                startXmodem()
            } else if (!xModemEotValueReceived || OkMessageCheck(answer)()) {
                cmdCounter = 5
                resumeNegotiation()
            }
        } else if (cmdCounter == 6) {
            // YES starts the record download. Any other answer before the record arrives means
            // there is no research. After EOT, only the closing OK moves on to drawing.
            if (!isReaddDataReceived && YesMessageCheck(answer)()) {
                startXmodem()
            } else if (!isReaddDataReceived) {
                showNoResearch()
            } else if (OkMessageCheckAlt(answer)()) {
                cmdCounter = 7
                resumeNegotiation()
            }
        }
    }

    /**
     * Resets the per-transfer flags before sending the XMODEM-CRC start byte, so the second
     * transfer starts clean; totalBytesCount and the data buffers are kept.
     */
    private fun startXmodem() {
        xmodemMode = true
        xModemEotValueReceived = false
        isRepeatingCmd = false
        lastPacketNum = null
        currentPacket = byteArrayOf()
        write(TX_UUID, byteArrayOf(XMODEM_CRC))
    }

    /**
     * When the credits have just run out, the answer waits for the credits write that follows.
     */
    private fun continueXmodem() {
        // With no credits left the ACK or NAK is not written now; only the flag records that it is
        // owed.
        if (myCredits == 0) {
            rxCreditsWritedShouldContinueXmodem = true
        } else {
            resumeXmodem()
        }
    }

    private fun enableUpdates(uuid: String, value: ByteArray) {
        // If the characteristic or its configuration descriptor is missing, nothing is written and
        // no completion comes back for this step.
        val characteristic = characteristics[uuid] ?: return
        // Notifications are turned on locally first, then on the monitor by writing the
        // configuration descriptor.
        bluetoothGatt?.setCharacteristicNotification(characteristic, true)
        val descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG)) ?: return
        descriptor.setValue(value)
        bluetoothGatt?.writeDescriptor(descriptor)
    }

    /**
     * The link takes one request at a time, so a write is tried again shortly while another one
     * is going.
     */
    private fun write(uuid: String, value: ByteArray) {
        val characteristic = characteristics[uuid] ?: return
        if (!writeInProgress) {
            characteristic.setValue(value)
            // Only a write the stack accepted counts as in progress; a refused write falls through
            // to the retry.
            writeInProgress = bluetoothGatt?.writeCharacteristic(characteristic) == true
            if (writeInProgress) return
        }
        // Retries stop once the link is no longer connected, and the value is then dropped.
        if (connectionState == BluetoothProfile.STATE_CONNECTED) {
            handler.postDelayed({ write(uuid, value) }, WRITE_RETRY_DELAY)
        }
    }

    private fun showNoResearch() {
        // Set before disconnecting, so connectGatt refuses any reconnect that follows.
        isFinished = true
        bluetoothGatt?.disconnect()
        runOnUiThread {
            Toast.makeText(this, R.string.sonomed_research_not_found, Toast.LENGTH_LONG).show()
        }
    }

    private fun drawChart() {
        isFinished = true
        val chart = CtgDrawer(readd, if (readRsHdr.isEmpty()) null else readRsHdr, Calendar.getInstance(), "", null).Draw()
        // The PNG goes to the external cache as ctg_ followed by the current milliseconds; PNG is
        // lossless, so quality 100 has no effect.
        val file = File(externalCacheDir, "ctg_${System.currentTimeMillis()}.png")
        FileOutputStream(file).use { chart.compress(Bitmap.CompressFormat.PNG, 100, it) }
        runOnUiThread {
            // The caller reads the file path from FILE_CHART_IMAGE_PATH_EXTRA.
            setResult(RESULT_OK, Intent().putExtra(FILE_CHART_IMAGE_PATH_EXTRA, file.absolutePath))
            finish()
        }
    }

    companion object {
        const val TAG = "SonomedResearchActivity"
        const val FILE_CHART_IMAGE_PATH_EXTRA = "FILE_CHART_IMAGE_PATH_EXTRA"

        private const val DEVICE_NAME = "SNM-250"
        /**
         * Scan length in milliseconds, that is 10 seconds.
         */
        private const val SCAN_PERIOD = 10000L
        /**
         * Delay in milliseconds between write attempts while another request is pending.
         */
        private const val WRITE_RETRY_DELAY = 50L
        /**
         * Credits granted at the start of each negotiation.
         */
        private const val CREDITS = 128

        private const val TX_UUID = "00000001-0000-1000-8000-008025000000"
        private const val RX_UUID = "00000002-0000-1000-8000-008025000000"
        private const val RX_CREDITS_UUID = "00000003-0000-1000-8000-008025000000"
        private const val TX_CREDITS_UUID = "00000004-0000-1000-8000-008025000000"
        /**
         * Standard Client Characteristic Configuration descriptor, written to turn on
         * notifications or indications.
         */
        private const val CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb"

        private val READ_RS_HDR = "READ_RS_HDR\r".toByteArray()
        private val READD = "READD\r".toByteArray()

        /**
         * The character 'C', which asks an XMODEM sender to use CRC mode.
         */
        private const val XMODEM_CRC: Byte = 0x43
        /**
         * ASCII control codes used by XMODEM: STX starts a 1024-byte packet, EOT ends a transfer,
         * and ACK and NAK answer a packet.
         */
        private const val STX: Byte = 0x02
        private const val EOT: Byte = 0x04
        private const val ACK: Byte = 0x06
        private const val NAK: Byte = 0x15
    }
}
