/*
 * Parses a binary CTG record laid out as a fixed header followed, from byte 256, by 32-byte packs
 * of samples. The header field offsets chain one into the next, and getters decode the stored byte
 * length, counter, serial number and fetus count from those offsets. parseRecordBuffer walks the
 * packs and has parseAnisPack check each pack's CRC-16 with calcCrc16. It then decodes six samples
 * per pack into a CtgRecord. All reads are bounded by mBuffLen rather than by the array's own
 * length.
 */
package com.dormevio.catvis;

public class AnisBuffer {
    /**
     * Each offset is the previous offset plus its length, giving the title at 0, the length label
     * at 32, the 3-byte length at 39, the serial number at 51, the counter digits at 85 and the
     * fetus-count character at 103.
     */
    final int mTitleOffset = 0;
    final int mTitleLen = 32;

    final int mLengthLabelOffset = mTitleOffset + mTitleLen;
    final int mLengthLabelLen = 7;

    final int mLengthOffset = mLengthLabelOffset + mLengthLabelLen;
    final int mLengthLen = 3;

    final int mReserve0Offset = mLengthOffset + mLengthLen;
    final int mReserve0Len = 6;

    final int mSNLabelOffset = mReserve0Offset + mReserve0Len;
    final int mSNLabelLen = 3;

    final int mSNOffset = mSNLabelOffset + mSNLabelLen;
    final int mSNLen = 20;

    final int mReserve1Offset = mSNOffset + mSNLen;
    final int mReserve1Len = 9;

    final int mCntrLabelOffset = mReserve1Offset + mReserve1Len;
    final int mCntrLabelLen = 5;

    final int mCntrValOffset = mCntrLabelOffset + mCntrLabelLen;
    final int mCntrValLen = 10;

    final int mReserve2Offset = mCntrValOffset + mCntrValLen;
    final int mReserve2Len = 1;

    final int mNumFetLabelOffset = mReserve2Offset + mReserve2Len;
    final int mNumFetLabelLen = 7;

    final int mNumFetValOffset = mNumFetLabelOffset + mNumFetLabelLen;

    /**
     * The reserve block starts 7 bytes past the fetus-count byte, at 110.
     */
    final int mReserve3Offset = mNumFetValOffset + 7;
    final int mReserve3Len = 152;

    /**
     * mBuffLen, not mBuff.length, is the limit checkString, getRecordLengthBytes and
     * parseRecordBuffer test against.
     */
    byte[] mBuff;
    int mBuffLen;

    static final long[] mCrc16Tab = new long[256];

    // CRC-16 of XMODEM: polynomial 0x1021, the byte shifted in from the high end.
    static {
        for (int i = 0; i < 256; i++) {
            long crc = (long) i << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            mCrc16Tab[i] = crc & 0xffff;
        }
    }

    public AnisBuffer(byte[] buff, int buffLen) {
        mBuff = buff;
        mBuffLen = buffLen;
    }

    /**
     * Compares mask byte by byte against array starting at offset, and fails as soon as a mask
     * byte would fall at or beyond array_len.
     */
    public boolean checkString(byte[] array, int array_len, int offset, byte[] mask) {
        for (int i = 0; i < mask.length; i++) {
            int index = offset + i;

            if (index >= array_len) {
                return false;
            }

            if (array[index] != mask[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Passes only when the start of the buffer matches either header pattern and the length,
     * serial and counter labels each match at their layout offsets.
     */
    public boolean checkHeader() {
        {
            byte[] header_1 = {};

            byte[] header_2 = {};

            byte[] lengthLabel = {};

            byte[] snLabel = {};

            byte[] counterLabel = {};

            if (!checkString(mBuff, mBuffLen, 0, header_1) &&
                    !checkString(mBuff, mBuffLen, 0, header_2)) {
                return false;
            }

            if (!checkString(mBuff, mBuffLen, mLengthLabelOffset, lengthLabel)) {
                return false;
            }

            if (!checkString(mBuff, mBuffLen, mSNLabelOffset, snLabel)) {
                return false;
            }

            if (!checkString(mBuff, mBuffLen, mCntrLabelOffset, counterLabel)) {
                return false;
            }

            return true;
        }
    }

    public enum AnisBufferRes {
        RES_OK,
        RES_ERROR
    }

    /**
     * 30 data bytes (six 5-byte samples) plus a 2-byte CRC.
     */
    private static final int mPackLen = 32;

    class ParseAnisPackRes {
        AnisBufferRes Res;
        AnisBufferPack Pack;

        public ParseAnisPackRes(AnisBufferRes res, AnisBufferPack pack) {
            Res = res;
            Pack = pack;
        }
    }

    public static short uByte(byte value) {
        return (short) (value & 0xff);
    }

    /**
     * Always allocates both channels, so hr1 and mov1 exist even when numFets is 1; a CRC mismatch
     * yields RES_ERROR with a null pack.
     */
    public ParseAnisPackRes parseAnisPack(byte[] buff, int pos, int numFets) {
        AnisBufferPack res = new AnisBufferPack(2);

        // The CRC covers bytes pos to pos+29 and is stored low byte first at pos+30 and pos+31.
        int crc16Pos = pos + 30;

        long crc16 = calcCrc16(buff, pos, crc16Pos);

        if ((crc16 & 0xff) != uByte(buff[crc16Pos]) ||
                (crc16 >> 8 & 0xff) != uByte(buff[pos + 31])) {
            return new ParseAnisPackRes(AnisBufferRes.RES_ERROR, null);
        }

        for (int j = 0; j < 6; ++j) {
            int bpos = pos + j * 5;

            // Heart rate is 15 bits in tenths, low byte first: bytes 0x40 and 0x05 give (64 +
            // 5*256) / 10 = 134.4.
            res.hr0[j] = (uByte(buff[bpos]) + (uByte(buff[bpos + 1]) & 0x7f) * 256) / 10.0f;
            if (numFets == 2) {
                // The second channel takes its low byte from sample byte 4 and its high 7 bits
                // from byte 2.
                res.hr1[j] = (uByte(buff[bpos + 4]) + (uByte(buff[bpos + 2]) & 0x7f) * 256) / 10.0f;
            } else {
                res.hr1[j] = 0;
            }

            res.toco[j] = uByte(buff[bpos + 3]);

            int hrOffset = ((pos - 256) * 6) / 32;

            // Bit 7 of the byte holding each channel's high bits is that channel's movement flag,
            // which is why the rate masks it off with 0x7f.
            res.mov0[j] = (uByte(buff[bpos + 1]) & 0x80) != 0;

            if (numFets == 2) {
                res.mov1[j] = (uByte(buff[bpos + 2]) & 0x80) != 0;
            } else {
                res.mov1[j] = false;
            }
        }

        return new ParseAnisPackRes(AnisBufferRes.RES_OK, res);
    }

    /**
     * Fills a record sized from the stored byte length, so its arrays hold at most (length / 32) *
     * 6 samples.
     */
    public CtgRecord parseRecordBuffer() {
        long maxLen = getRecordLengthBytes();

        // Despite the names, numFets holds the sample count and recordLen the fetus count; they go
        // to CtgRecord in its (fetus count, length) order.
        int numFets = (int) getRecordLength();

        int recordLen = getNumFetuses();

        CtgRecord recordRes = new CtgRecord(recordLen, numFets);

        int recPos = 0;

        // A good pack advances 32 bytes, while a CRC failure slides one byte to resynchronise; the
        // scan stops at mBuffLen or at 256 plus the stored length.
        for (int pos = 256; pos + mPackLen <= mBuffLen &&
                pos + mPackLen <= 256 + maxLen; ) {
            ParseAnisPackRes packRes = parseAnisPack(mBuff, pos, recordLen);

            if (packRes.Res == AnisBufferRes.RES_OK) {
                for (int i = 0; i < 6; i++, recPos++) {
                    recordRes.mHr0[recPos] = packRes.Pack.hr0[i];
                    recordRes.mMov0[recPos] = packRes.Pack.mov0[i];
                    recordRes.mToco[recPos] = packRes.Pack.toco[i];
                    if (recordLen == 2) {
                        recordRes.mHr1[recPos] = packRes.Pack.hr1[i];
                        recordRes.mMov1[recPos] = packRes.Pack.mov1[i];
                    }
                }

                pos += mPackLen;
            } else {
                pos++;
            }
        }

        // Only samples from packs that passed the CRC are counted.
        recordRes.mLen = recPos;

        return recordRes;
    }

    /**
     * Three bytes, low byte first: 0x40, 0x01, 0x00 give 64 + 256 = 320; a buffer too short for
     * the field yields 0.
     */
    long getRecordLengthBytes() {
        if (mBuffLen < mLengthOffset + mLengthLen) {
            return 0;
        }

        return uByte(mBuff[mLengthOffset]) +
                (uByte(mBuff[mLengthOffset + 1]) << 8) +
                (uByte(mBuff[mLengthOffset + 2]) << 16);
    }

    public long getRecordLength() // Возвращает количество таков цтг
    {
        // Six samples per 32-byte pack: 320 bytes give 10 packs and 60 samples.
        return (getRecordLengthBytes() / 32) * 6;
    }

    /**
     * Finds the last digit as the byte before a 0xFF terminator, checking bytes 1 to 9; with no
     * terminator there it returns -1.
     */
    long getCounterValue() {
        int len;

        for (len = 0; uByte(mBuff[mCntrValOffset + len + 1]) != 0xff; ) {
            if (++len == mCntrValLen - 1) {
                return -1;
            }
        }

        int kof = 1;

        long cntr = 0;

        // Reads ASCII digits from the last one backwards, so "42" then 0xFF gives '2'*1 + '4'*10 =
        // 42.
        for (int i = len; i >= 0; i--)
        {
            cntr += (uByte(mBuff[mCntrValOffset + i]) - 0x30) * kof;

            kof *= 10;
        }

        return cntr;
    }

    static long GetMaxRecordLengthBytes() {
        // 9600 * 10 = 96000.
        return getMaxRecordLength() * 10;
    }

    static long getMaxRecordLength() {
        return 9600;
    }

    /**
     * Maps the ASCII character '1' to 1 and '2' to 2, and any other value to 0.
     */
    int getNumFetuses() {
        if (!checkString(mBuff, mBuffLen, mNumFetLabelOffset, new byte[]{})) {
            return 1;
        }

        switch (mBuff[mNumFetValOffset]) {
            case 0x31:
                return 1;
            case 0x32:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Groups the 20 serial characters in fours with dashes, giving 24 characters such as
     * ABCD-EFGH-IJKL-MNOP-QRST.
     */
    public String getSn() {
        String res = "";

        for (int i = 0; i < 20; i++) {
            if (i % 4 == 0 && i != 0)    // Перед каждым четвёртым символом, кроме нулевого, добавляем -
            {
                res += "-";
            }

            res += (char) mBuff[mSNOffset + i];
        }

        return res.toUpperCase();
    }

    /**
     * Table-driven CRC over buf[start] up to but not including buf[end], starting from 0 and
     * masked to 16 bits after each byte.
     */
    public static long calcCrc16(byte[] buf, int start, int end) {
        long crc = 0;

        for (int i = start; i < end; i++) {
            int index = (int) ((crc >> 8) ^ uByte(buf[i])) & 0xff;

            crc = (crc << 8) ^ mCrc16Tab[index];

            crc = crc & 0xffff;
        }

        return crc & 0xffff;
    }

    /**
     * The second-channel arrays are allocated only when packLen is 2 and stay null otherwise.
     */
    class AnisBufferPack {
        float[] hr0 = null;
        float[] hr1 = null;
        float[] toco = null;
        boolean[] mov0 = null;
        boolean[] mov1 = null;

        public AnisBufferPack(int packLen) {
            hr0 = new float[6];

            toco = new float[6];

            mov0 = new boolean[6];

            if (packLen == 2) {
                hr1 = new float[6];
                mov1 = new boolean[6];
            }
        }
    }
}
