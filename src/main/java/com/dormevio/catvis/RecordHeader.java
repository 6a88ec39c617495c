/*
 * Reads fields from a raw record-header byte array at fixed offsets, with every value taken as a
 * 4-byte little-endian int or float. The record length sits at 0 and the fetus count at 12.
 * getAnalysisParams and getHrMarks choose their offsets from a version number, with one layout for
 * version 1 and another for every other value. A read past the end of the array makes
 * ByteBuffer.wrap throw IndexOutOfBoundsException.
 */
package com.dormevio.catvis;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RecordHeader {
    /**
     * Each code is -256 plus a small index, so the HRM values run from -256 (HRM_DEFAULT) to -247
     * (HRM_SIN); the MARK constants below reuse them.
     */
    final static int HRM_ACC10 = -(256 - 7);
    final static int HRM_BAD = -(256 - 4);
    final static int HRM_DEC = -(256 - 2);
    final static int HRM_SIGNDEC = -(256 - 3);
    final static int HRM_ARTFCT = -(256 - 8);
    final static int HRM_SIN = -(256 - 9);
    final static int HRM_LV = -(256 - 5);
    final static int HRM_HV = -(256 - 6);
    final static int HRM_DEFAULT = -256;
    final static int HRM_ACC = -(256 - 1);

    // Flags: mark types
    final static int MARK_UNKNOWN = HRM_ACC;
    final static int MARK_NONE = HRM_DEFAULT;
    final static int MARK_KREBS_FISCHER_2 = HRM_HV;
    final static int MARK_KREBS_FISCHER_1 = HRM_LV;
    final static int MARK_KREBS_FISCHER_0 = HRM_BAD;
    final static int MARK_FIGO_SUSP = HRM_ACC10;
    final static int MARK_FIGO_PATLG = HRM_ARTFCT;
    final static int MARK_USER_FAIL = HRM_SIGNDEC;
    final static int MARK_USER_OK = HRM_DEC;

    byte[] mBuff;

    /**
     * Wrapping with offset and length 4 puts the buffer's position at offset, so getInt reads
     * exactly those four bytes.
     */
    private int getInt(int offset) {
        ByteBuffer buff =
                ByteBuffer.wrap(mBuff, offset, 4);

        buff.order(ByteOrder.LITTLE_ENDIAN);

        return buff.getInt();
    }

    private float getFloat(int offset) {
        ByteBuffer buff =
                ByteBuffer.wrap(mBuff, offset, 4);

        buff.order(ByteOrder.LITTLE_ENDIAN);

        return buff.getFloat();
    }

    public RecordHeader(byte[] buff) {
        mBuff = buff;
    }

    public int getRecordLength() {
        return getInt(0);
    }

    public int getNumFetuses() {
        return getInt(12);
    }

    public class AnalysisParams {
        float fRecLen;
        int RecLenMark;

        float fLP;
        int LPMark;

        float fBR;
        int BRMark;

        int nAcc10;
        int Acc10Mark;

        int nAcc15;
        int Acc15Mark;

        int nDec;
        int DecMark;

        int nDec20;
        int Dec20Mark;

        int nHV;
        int HVMark;

        int nLV;
        int LVMark;

        int nSin;
        int SinMark;

        float fLTV;
        float fLTV_BPM;
        int LTVMark;

        float fLTF;
        int LTFMark;

        float fSTV;
        float fSTV_BPM;
        int STVMark;

        float fMPH;
        int MPHMark;

        int b2AccPer10Min;
        int bSinRhythm;
        int bLowSTV;
        int bDec20;
    }

    public class HRMark {
        int markType;
        int offset;
    }

    /**
     * Reads 34 consecutive 4-byte fields in declaration order, 136 bytes in all: offsets 176 to
     * 311 for version 1, or 40 to 175 otherwise.
     */
    public AnalysisParams getAnalysisParams(int version) {
        int offset = (version == 1 ? 0x00B0 : 0x0028);

        AnalysisParams resObj = new AnalysisParams();

        resObj.fRecLen = getFloat(offset);
        offset += 4;

        resObj.RecLenMark = getInt(offset);
        offset += 4;

        resObj.fLP = getFloat(offset);
        offset += 4;

        resObj.LPMark = getInt(offset);
        offset += 4;

        resObj.fBR = getFloat(offset);
        offset += 4;

        resObj.BRMark = getInt(offset);
        offset += 4;

        resObj.nAcc10 = getInt(offset);
        offset += 4;

        resObj.Acc10Mark = getInt(offset);
        offset += 4;

        resObj.nAcc15 = getInt(offset);
        offset += 4;

        resObj.Acc15Mark = getInt(offset);
        offset += 4;

        resObj.nDec = getInt(offset);
        offset += 4;

        resObj.DecMark = getInt(offset);
        offset += 4;

        resObj.nDec20 = getInt(offset);
        offset += 4;

        resObj.Dec20Mark = getInt(offset);
        offset += 4;

        resObj.nHV = getInt(offset);
        offset += 4;

        resObj.HVMark = getInt(offset);
        offset += 4;

        resObj.nLV = getInt(offset);
        offset += 4;

        resObj.LVMark = getInt(offset);
        offset += 4;

        resObj.nSin = getInt(offset);
        offset += 4;

        resObj.SinMark = getInt(offset);
        offset += 4;

        resObj.fLTV = getFloat(offset);
        offset += 4;

        resObj.fLTV_BPM = getFloat(offset);
        offset += 4;

        resObj.LTVMark = getInt(offset);
        offset += 4;

        resObj.fLTF = getFloat(offset);
        offset += 4;

        resObj.LTFMark = getInt(offset);
        offset += 4;

        resObj.fSTV = getFloat(offset);
        offset += 4;

        resObj.fSTV_BPM = getFloat(offset);
        offset += 4;

        resObj.STVMark = getInt(offset);
        offset += 4;

        resObj.fMPH = getFloat(offset);
        offset += 4;

        resObj.MPHMark = getInt(offset);
        offset += 4;

        resObj.b2AccPer10Min = getInt(offset);
        offset += 4;

        resObj.bSinRhythm = getInt(offset);
        offset += 4;

        resObj.bLowSTV = getInt(offset);
        offset += 4;

        resObj.bDec20 = getInt(offset);

        return resObj;
    }

    /**
     * Each mark is an (offset, type) pair of two ints; the count must be 1 to 300 or null is
     * returned. At 300 marks the 8-byte pairs fill 2400 bytes, so the version 1 table ends at 5112
     * and the other ends at 2712.
     */
    public HRMark[] getHrMarks(int version) {
        int offset = (version == 1 ? 2712 : 312);

        int numHRMarks = getInt(version == 1 ? 5116 : 5112);

        if (numHRMarks > 300 || numHRMarks < 1) {
            return null;
        }

        HRMark[] hrMarks = new HRMark[numHRMarks];

        for (int i = 0; i < numHRMarks; ++i) {
            hrMarks[i] = new HRMark();

            hrMarks[i].offset = getInt(offset);
            offset += 4;

            hrMarks[i].markType = getInt(offset);
            offset += 4;
        }

        return hrMarks;
    }
}
