package com.taltavel.lmtpdecorder.data;

/**
 * One frame taken from FhrByteDataBuffer: dataType 1 is a 107-byte frame, 2 a 10-byte frame.
 * mValue holds the frame bytes from the 0x55 0xAA header on.
 */
public class BluetoothData {
    public int dataType;
    public byte[] mValue = new byte[107];
}
