/*
 * Holds one decoded CTG trace as parallel per-sample arrays of contraction, heart rate and
 * movement, with a second heart-rate channel only for two fetuses. It also carries a serial number
 * and a counter.
 */
package com.dormevio.catvis;

public  class CtgRecord {

    public int mLen;
    public float[] mToco;
    public float[] mHr0;
    public boolean[] mMov0;
    public float[] mHr1;
    public boolean[] mMov1;
    public int mNumFetus;
    public long mSN;
    public long mCtr;

    /**
     * The arrays get length len, and the second-channel arrays are null unless numFets is 2;
     * callers may later lower mLen to the count actually filled.
     */
    public CtgRecord(int numFets, int len) {
        mLen = len;

        mNumFetus = numFets;

        mHr0 = new float[len];

        mMov0 = new boolean[len];

        mToco = new float[len];

        if (numFets == 2) {
            mHr1 = new float[len];

            mMov1 = new boolean[len];
        } else {
            mHr1 = null;

            mMov1 = null;
        }

        mLen = len;
    }

    public long getmSN() {
        return mSN;
    }

    public void setmSN(long mSN) {
        this.mSN = mSN;
    }

    public long getmCtr() {
        return mCtr;
    }

    public void setmCtr(long mCtr) {
        this.mCtr = mCtr;
    }
}
