/*
 * Draws a CTG bitmap by passing the file bytes, heart-rate bytes and date to a CtgDrawer.
 */
package com.dormevio.catvis;

import android.graphics.Bitmap;

import java.util.Calendar;

public class CatVis {
    public interface CatVisNotify {
        void onProgressChanged(int val);
    }

    public Bitmap drawCtg(byte[] fileBuff, byte[] fhrBuff, Calendar ctDate)
    {
        CtgDrawer ctgDrawer = new CtgDrawer(fileBuff, fhrBuff, ctDate, "", null);

        return ctgDrawer.Draw();
    }
}
