/*
 * Keeps a 4096-byte ring buffer of incoming device bytes and cuts them into frames that start with
 * 0x55 0xAA. addData and addDatas append bytes; once the buffer is full, each new byte drops the
 * oldest by moving outIndex. getBag makes one step per call: it returns a frame, or skips bytes
 * and returns null. canRead uses the same threshold as getBag. Every method is synchronized, so
 * writer and reader threads share the indices under one lock.
 */
package com.taltavel.lmtpdecorder.data;

public class FhrByteDataBuffer {
    private static final int BUFFER_LENGTH = 1024 * 4;

    private byte[] buffer = new byte[BUFFER_LENGTH];

    /**
     * inIndex is the next write slot, outIndex the oldest unread byte, and count the unread bytes,
     * from 0 to BUFFER_LENGTH.
     */
    private int inIndex = 0;
    private int outIndex = 0;
    private int count = 0;

    public synchronized BluetoothData getBag() {
        BluetoothData bag = null;

        // Requires more than 107 bytes even for 10-byte frames, so short frames wait until that
        // much data is buffered.
        if (count > 107) {
            // frame header 0x55 0xAA
            if (85 == testBuffer(outIndex)
                    && -86 == testBuffer(outIndex + 1)) {
                bag = new BluetoothData();

                // Bytes left before the array's end; frames that cross it are copied in two parts.
                int remain = BUFFER_LENGTH - outIndex;

                // Type byte 9 or 8 marks a 107-byte frame (dataType 1).
                if (9 == testBuffer(outIndex + 2)
                        || 8 == testBuffer(outIndex + 2)) {
                    bag.dataType = 1;
                    if (remain >= 107) {
                        System.arraycopy(buffer, outIndex, bag.mValue, 0,
                                107);
                        outIndex += 107;
                        outIndex %= BUFFER_LENGTH;
                    } else {
                        // Wrap example: outIndex 4090 gives remain 6, so 6 bytes come from the
                        // tail and 101 from index 0, leaving outIndex at 101.
                        System.arraycopy(buffer, outIndex, bag.mValue, 0, remain);
                        outIndex += remain;
                        outIndex %= BUFFER_LENGTH;

                        System.arraycopy(buffer, outIndex, bag.mValue, remain,
                                107 - remain);
                        outIndex += 107 - remain;
                        outIndex %= BUFFER_LENGTH;
                    }
                    count -= 107;
                } else if (3 == testBuffer(outIndex + 2)
                        || 1 == testBuffer(outIndex + 2)) {
                    bag.dataType = 2;

                    if (remain >= 10) {
                        System.arraycopy(buffer, outIndex, bag.mValue, 0,
                                10);
                        outIndex += 10;
                        outIndex %= BUFFER_LENGTH;
                    } else {
                        System.arraycopy(buffer, outIndex, bag.mValue, 0, remain);
                        outIndex += remain;
                        outIndex %= BUFFER_LENGTH;

                        System.arraycopy(buffer, outIndex, bag.mValue, remain,
                                10 - remain);
                        outIndex += 10 - remain;
                        outIndex %= BUFFER_LENGTH;
                    }
                    count -= 10;
                } else {
                    // An unknown type skips the header and type byte, and bag stays a typed-less
                    // object with dataType unset.
                    outIndex += 3;
                    outIndex %= BUFFER_LENGTH;
                    count -= 3;
                }
            } else {
                // No header at outIndex: drop one byte and return null, so callers loop until a
                // frame appears.
                count--;
                outIndex++;
                if (outIndex >= BUFFER_LENGTH) {
                    outIndex = outIndex % BUFFER_LENGTH;
                }
            }

        }

        return bag;
    }

    private byte testBuffer(int index) {
        // Wraps reads past the end; outIndex 4095 plus 1 reads index 0.
        index = index % BUFFER_LENGTH;
        return buffer[index];
    }

    public synchronized void addData(byte b) {
        buffer[inIndex] = b;
        inIndex++;
        if (inIndex >= BUFFER_LENGTH) {
            inIndex = 0;
        }

        // When full, count stays at 4096 and outIndex moves on, so the oldest byte is overwritten.
        if (count < BUFFER_LENGTH) {
            count++;
        } else {
            outIndex++;
            if (outIndex >= BUFFER_LENGTH) {
                outIndex = 0;
            }
        }
    }

    public synchronized void addDatas(byte[] buffer, int offset, int count) {
        // count acts as an exclusive end index: offset 2 and count 10 copy the 8 bytes at
        // positions 2 to 9.
        int length = count - offset;
        for (int i = 0; i < length; i++) {
            this.buffer[inIndex] = buffer[offset + i];
            inIndex++;
            if (inIndex >= BUFFER_LENGTH) {
                inIndex = 0;
            }

            if (this.count < BUFFER_LENGTH) {
                this.count++;
            } else {
                outIndex++;
                if (outIndex >= BUFFER_LENGTH) {
                    outIndex = 0;
                }
            }
        }
    }

    /**
     * Only the indices are reset; old bytes stay but are never read because count is 0.
     */
    public synchronized void clean() {
        inIndex = 0;
        outIndex = 0;
        count = 0;
    }

    public synchronized boolean canRead() {
        return (count > 107);
    }
}
