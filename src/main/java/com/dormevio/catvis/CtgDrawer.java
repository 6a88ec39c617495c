/*
 * Renders a fetal monitoring record as one bitmap at 150 px/inch, with 1 cm of paper per minute.
 * Draw() parses the record buffer and optional header, then paints in order: colored heart-rate
 * bands, per-minute grid columns, the HR and TOCO curves, the frame, movement marks, the
 * serial/date footer and a statistics column. The curve and movement-mark passes share
 * mProgress/mMaxProgress, which Draw() resets before them and which feed percent updates to the
 * notifier. Records longer than one minute are also cut into slices of at most 1024 px, which are
 * kept in arrPartBm.
 */
package com.dormevio.catvis;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Calendar;

public class CtgDrawer {
	
	final float fDpi = 150.0f; //px/inch - print resolution
	/**
	 * Pixels per centimetre, about 59.06, so 1 cm becomes 59 px after rounding.
	 */
	final float fDpsm = fDpi / 2.54f;
	
	final int nPaperSpeed = 1; //speed = 1cm/min
	
	/**
	 * Raw record samples; Draw() reads its length and parses it, so it must be non-null.
	 */
	private byte mRecordBuff[];
	/**
	 * Optional header; when null, the statistics column is not reserved and HR color marks are not
	 * used.
	 */
	private byte mRecordHdr[];
	Calendar mReceivedAt;
	String mLabel;
	private CatVis.CatVisNotify mNotify;
	volatile boolean mReady;
	/**
	 * Last percent sent to mNotify; used to send only changes.
	 */
	int mPercProgress;
	int mProgress;
	int mMaxProgress;
	volatile ProgressDialog mDlg;
	
	//Curve definitions
	final float fHrMin = 50f;
	/**
	 * The 160 bpm range divided by fSmBpm gives 8 cm, which equals fHrHeight, so 210 bpm maps to
	 * the top of a band and 50 bpm to its bottom.
	 */
	final float fHrMax = 210f;
	final float fSmBpm = 20f; //bpm per cm
	//Indents
	final float fIndentY = 0.5f;
	final float fIndentX = 0.5f; //grid starts here
	final float fTimeHeight = 0.5f;
	final float fInfoHeight = 0.75f; //sn, datetime
	final float fHrHeight = 8f; //height of each FHR part
	final float fHr1PosY = fIndentY + fTimeHeight; //upper FHR position
	/**
	 * The second fetus band starts directly under the first, at 9 cm.
	 */
	final float fHr2PosY = fIndentY + fTimeHeight + fHrHeight; //lower FHR position
	final float fTocoHeight = 4f; //height of TOCO part
	
	/**
	 * Slices of the full bitmap, kept only when Draw() produced two or more of them, otherwise
	 * null.
	 */
	ArrayList<Bitmap> arrPartBm;
	
	/**
	 * Color change along a curve; drawCurve applies marks in list order, so startIdx values must
	 * ascend.
	 */
	class ColorMark {
		int startIdx; //index in curve data where the color starts
		int r,g,b; //0..255 each
		public ColorMark(int idx, int r, int g, int b) {
			this.startIdx = idx;
			this.r = r;
			this.g = g;
			this.b = b;
		}
	}
	
	public CtgDrawer (byte[] ctgBuf, byte[] ctgHdr, Calendar dateTime, String label, CatVis.CatVisNotify notify) {
		mRecordBuff = ctgBuf;
		mRecordHdr = ctgHdr;
		mReceivedAt = dateTime;
		mLabel = label;
		mNotify = notify;
		arrPartBm = null;
	}
	
	/**
	 * Rounded conversion, e.g. 0.5 cm gives round(29.53) = 30 px.
	 */
	private int smToPix(float sm) {
		return Math.round(sm * fDpsm);
	}
	
	private float smToPixF(float sm) {
		return sm * fDpsm;
	}
	
	//converts bpm to sm then to px
	private float hrToPix(float bpm, float fBaseY) {
		return smToPix(hrToSm(bpm, fBaseY));
	}
	
	/**
	 * Inverts the bpm axis: with fBaseY = 1, 210 bpm gives 1 cm, and 50 bpm gives 1 + 160/20 = 9
	 * cm.
	 */
	private float hrToSm(float bpm, float fBaseY) {
		return fBaseY - (bpm - fHrMax)/fSmBpm;
	}
	
	/**
	 * Clamps val to [fMinVal, fMaxVal], then maps it to a height measured down from fBaseY; e.g.
	 * TOCO 25 of 0..100 with base 9 and height 4 gives 9 + 4*0.75 = 12 cm.
	 */
	private float valToSm(float val, float fBaseY, float fHeight, float fMinVal, float fMaxVal) {
		if (val<fMinVal) val = fMinVal;
		if (val>fMaxVal) val = fMaxVal;
		return fBaseY + fHeight*(1 - (val - fMinVal)/(fMaxVal - fMinVal));
	}
	
	/**
	 * Draws one 1 cm-wide minute column: a vertical line at fPosX plus horizontal lines every half
	 * fStepVal from fMinVal up to, but not including, fMaxVal. For HR (step 20) the rows are 50,
	 * 60 … 200; multiples of 20 are solid, the rest dashed, and 50 is the black base row.
	 */
	private void drawGrid(Canvas canvas, float fPosX, float fBaseY, float fHeight, float fMinVal, float fMaxVal, float fStepVal, boolean drawLabels, String baseLabel) {
		Paint pPen = new Paint();
		pPen.setARGB(0xFF, 0xAC, 0xAC, 0xAC);
		pPen.setStyle(Paint.Style.STROKE);
		pPen.setTextSize(13);
		pPen.setAntiAlias(true);
		Paint pBasePen = new Paint();
		pBasePen.setARGB(0xFF, 0x00, 0x00, 0x00);
		pBasePen.setTextSize(15);
		pBasePen.setAntiAlias(true);
		//default dashes
		final float dashes[] = {1f, 1f}; 
		DashPathEffect dshPat = new DashPathEffect(dashes, 0f);
		//default gap
		float fGap = 0.1f; 
		//vertical line
		drawAlignedLine(canvas, smToPix(fPosX), smToPix(fBaseY), smToPix(fPosX), smToPix(fBaseY+fHeight), pPen);
		Paint p;
		for (float f=fMinVal; f<fMaxVal; f+=fStepVal/2) {
			// A row is bold when f is within 0.01 of a multiple of fStepVal, e.g. 80/20 = 4.0 is
			// bold, 70/20 = 3.5 is not.
			boolean bBold = (f/fStepVal) - Math.floor(f/fStepVal) < 0.01f;
			boolean bBase = f==fMinVal;
			p=pPen;
			// The path effect is reset on every row because a previous dashed row leaves it set on
			// the shared pen.
			pPen.setPathEffect(null);
			// Row height measured up from the bottom of the column in proportion to f.
			int yPix=smToPix(fBaseY+fHeight - (f - fMinVal)*fHeight/(fMaxVal - fMinVal));
			if (bBase) p=pBasePen;
			if (!bBold && !bBase) {
				pPen.setPathEffect(dshPat);
				drawAlignedLine(canvas, smToPix(fPosX), yPix, smToPix(fPosX+1), yPix, p);
			} else {
				pPen.setPathEffect(null);
				// The base row shows the caller's text; the other solid rows show their value,
				// truncated to an int.
				String sLabel=baseLabel;
				if (!bBase) {
					sLabel=Integer.toString((int)f);
				}
				if (drawLabels) {
					//line is interrupted in the middle by the label
					Rect rLabel = new Rect();
					p.getTextBounds(sLabel, 0, sLabel.length(), rLabel);
					float w = rLabel.width();
					float h = rLabel.height();
					// The row is split into two segments with a gap of the label width plus 0.1 cm
					// on each side, and the label is centred in the gap.
					drawAlignedLineF(canvas, smToPix(fPosX), yPix, smToPix(fPosX+0.5f-fGap)-w/2, yPix, p);
					drawAlignedLineF(canvas, smToPix(fPosX+0.5f+fGap)+w/2, yPix, smToPix(fPosX+1), yPix, p);
					canvas.drawText(sLabel, smToPix(fPosX+0.5f)-w/2, yPix + (int)Math.floor(h/2), p);
				} else {
					drawAlignedLine(canvas, smToPix(fPosX), yPix, smToPix(fPosX+1), yPix, p);
				}
			}
		}
	}
	
	/**
	 * Pads to at least two digits, e.g. 5 gives "05"; values of 100 or more stay longer.
	 */
	private String formatTime(int nVal) {
		String r = Integer.toString(nVal);
		if (r.length()<2) r = "0"+r;
		return r;
	}
	
	private void drawTimeLabel(Canvas canvas, int nSecs, float fPosX, float fPosY) {
		Paint pPen = new Paint();
		pPen.setARGB(0xFF, 0x00, 0x00, 0x00);
		pPen.setTextSize(17);
		pPen.setAntiAlias(true);
		// e.g. 600 s gives "10:00"; minutes are not wrapped into hours.
		String s = formatTime(nSecs/60)+":"+formatTime(nSecs%60);
		Rect r = new Rect();
		pPen.getTextBounds(s, 0, s.length(), r);
		float w = r.width();
		float h = r.height();
		// Text baseline sits 0.1 cm above fPosY, i.e. just over the top edge of the grid.
		canvas.drawText(s, smToPix(fPosX), smToPix(fPosY - 0.1f), pPen);
	}
	
	//should be no more than 210bpm, should be no less than 50bpm
	private void fillHrArea(Canvas canvas, float fBaseY, int len) {
		Paint pIdlePen = new Paint();
		pIdlePen.setARGB(0xFF, 0xFF, 0xE3, 0xE3);
		Paint pWarnPen = new Paint();
		pWarnPen.setARGB(0xFF, 0xFF, 0xFF, 0xCC);
		Paint pActivePen = new Paint();
		pActivePen.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
		float vals[] = {190.0f, 160.0f, 120.0f, 90.0f, 50.0f};
		Paint pens[] = {pIdlePen, pWarnPen, pActivePen, pWarnPen, pIdlePen};
		float lastpos = fHrMax;
		for (int i=0; i<vals.length; i++) {
			canvas.drawRect(smToPix(fIndentX), hrToPix(lastpos, fBaseY), smToPix(fIndentX+len), hrToPix(vals[i], fBaseY), pens[i]);
			lastpos = vals[i];
		}
	}

	private void fillTocoArea(Canvas canvas, float fBaseY, int len) {
		Paint pFillPen = new Paint();
		pFillPen.setARGB(0xFF, 0xE6, 0xE6, 0xE6);
		canvas.drawRect(smToPix(fIndentX), smToPix(fBaseY), smToPix(fIndentX+len), smToPix(fBaseY+fTocoHeight), pFillPen);
	}
	
	/**
	 * Plots one sample every 1/960 cm from fIndentX, joining consecutive samples with
	 * half-transparent lines. A zero sample on either end suppresses the segment, so zero values
	 * leave gaps; the first sample never draws because fLastVal starts at 0.
	 */
	private void drawCurve(Canvas canvas, float fBaseY, float fHeight, float[] vals, float fValMin, float fValMax, ArrayList<ColorMark> hrMarks) {
		Paint pen = new Paint();
		pen.setARGB(127, 0, 0, 0);
		pen.setAntiAlias(true);
		float fStep = 1f/960f; //[cm] per sample: 16 samples per sec at 1 cm/min
		float fCurPosX = fIndentX;
		float fLastVal = 0f;
		float fLastPxX = 0f, fLastPxY = 0f;
		int color_mark_idx = 0;
		for (int i=0; i<vals.length; i++) {
			//set color
			if (hrMarks!=null && hrMarks.size()>color_mark_idx && hrMarks.get(color_mark_idx).startIdx==i) {
				pen.setARGB(127, hrMarks.get(color_mark_idx).r, hrMarks.get(color_mark_idx).g, hrMarks.get(color_mark_idx).b);
				color_mark_idx++;
			}
			//draw next part
			float fPosX = smToPixF(fCurPosX);
			float fPosY = smToPixF(valToSm(vals[i], fBaseY, fHeight, fValMin, fValMax));
			if (fLastVal!=0f && vals[i]!=0f)
				drawAlignedLineF(canvas, fLastPxX, fLastPxY, fPosX, fPosY, pen);
			fLastVal=vals[i];
			fCurPosX+=fStep;
			//progress notification
			mProgress++;
			// Divisor floors at 1 to avoid division by zero when the record is empty.
			int perc = mProgress*100/((mMaxProgress<1)?(1):(mMaxProgress));
			if (mPercProgress!=perc) {
				mPercProgress=perc;
				if (mNotify!=null) mNotify.onProgressChanged(perc);
			}
			fLastPxX = fPosX;
			fLastPxY = fPosY;
		}
	}
	
	//draws a movement mark: triangle at the start and a bar up to the end
	private void drawMovMark(Canvas canvas, float fBaseY, float fLeftX, float fRightX) {
		Paint pen = new Paint();
		pen.setARGB(255, 0, 0, 0);
		pen.setAntiAlias(true);
		float[] vals = {fLeftX, fBaseY-0.1f, fLeftX+0.1f, fBaseY-0.1f, fLeftX+0.05f, fBaseY-0.1f+0.5f, fLeftX, fBaseY-0.1f+0.5f};
		for (int i=0; i<vals.length; i++)
			vals[i] = smToPix(vals[i]);
		Path qPath = new Path();
		qPath.moveTo(vals[0], vals[1]);
		for (int i=1; i<4; i++)
			qPath.lineTo(vals[i*2], vals[i*2+1]);
		qPath.lineTo(vals[0], vals[1]);
		canvas.drawPath(qPath, pen);
		canvas.drawRect(smToPix(fLeftX), smToPix(fBaseY-0.1f), smToPix(fRightX), smToPix(fBaseY-0.1f+0.05f), pen);
	}
	
	/**
	 * Walks the per-sample movement flags with firstMov holding the previous flag. A false→true
	 * change records the start x, and a true→false change draws a mark from that start to the
	 * current x. Positions use the same 0.5 cm origin and 1/960 cm step as drawCurve, so marks
	 * line up with the curve.
	 */
	private void drawMovMarks(Canvas canvas, float fBaseY, boolean[] marks) {
		boolean firstMov = false;
		float lastStart = 0;
		for (int i=0; i<marks.length; i++) {
			float fPosX = 0.5f + (1 * i)/960f;
			if (marks[i]) { //mov
				if (!firstMov)
					lastStart = fPosX;
			} else { //!mov
				if (firstMov)
					drawMovMark(canvas, fBaseY, lastStart, fPosX);
			}
			firstMov = marks[i];
			mProgress++;
			int perc = mProgress*100/((mMaxProgress<1)?(1):(mMaxProgress));
			if (mPercProgress!=perc) {
				mPercProgress=perc;
				if (mNotify!=null) mNotify.onProgressChanged(perc);
			}
		}
	}
	
	/**
	 * Converts header marks to ColorMarks whose startIdx is offset × 60, e.g. offset 2 becomes
	 * sample index 120. Unknown mark types fall back to black; null input yields null, which
	 * drawCurve treats as no marks.
	 */
	ArrayList<ColorMark> parseHrMarks(RecordHeader.HRMark[] input) {
		if (input==null) return null;
		ArrayList<ColorMark> result = new ArrayList<ColorMark>();
		for (int i=0; i<input.length; i++) {
			ColorMark mark = new ColorMark(0,0,0,0);
			mark.startIdx=input[i].offset*60;
			switch (input[i].markType) {
				case (short)0xFF00:mark.r=0;mark.g=0;mark.b=0;break; //black
				case (short)0xFF01:mark.r=0;mark.g=0;mark.b=255;break; //blue
				case (short)0xFF02:mark.r=128;mark.g=0;mark.b=0;break; //dark red
				case (short)0xFF03:mark.r=255;mark.g=0;mark.b=0;break; //red
				case (short)0xFF04:mark.r=192;mark.g=192;mark.b=192;break; //grey
				case (short)0xFF05:mark.r=0;mark.g=0;mark.b=0;break; //black
				case (short)0xFF06:mark.r=0;mark.g=127;mark.b=0;break; //darkgreen
				case (short)0xFF07:mark.r=0;mark.g=0;mark.b=128;break; //darkblue
				case (short)0xFF08:mark.r=192;mark.g=192;mark.b=192;break; //grey
				case (short)0xFF09:mark.r=255;mark.g=0;mark.b=0;break; //red
				default:mark.r=0;mark.g=0;mark.b=0;break; //black
			}
			result.add(mark);
		}
		return result;
	}
	
	//draws serial and datetime in right bottom corner
	void drawSnDateTime(Canvas canvas, String sn, Calendar dateTime) {
		Paint paint = new Paint();
		paint.setARGB(0xFF, 0, 0, 0);
		paint.setTextSize(17);
		paint.setAntiAlias(true);
		Rect bounds = new Rect();
		// The text is right-aligned so that it ends 0.5 cm from the right edge, 0.15 cm above the
		// bottom.
		String label = "SN: "+sn+" "+DateFormat.format("dd.MM.yyyy, "+getTimeFormat(), dateTime).toString();
		paint.getTextBounds(label, 0, label.length(), bounds);
		float w = bounds.width();
		float h = bounds.height();
		canvas.drawText(label, canvas.getWidth()-w-smToPix(fIndentX), canvas.getHeight()-smToPix(0.15f), paint);
	}
	
	void drawPartNumber(Canvas canvas, int partNum, int partCount) {
		Paint paint = new Paint();
		paint.setARGB(0xFF, 0, 0, 0);
		paint.setTextSize(16);
		paint.setAntiAlias(true);
		canvas.drawText(partNum+" из "+partCount, smToPix(fIndentX), smToPix(fIndentX), paint);
	}

	/**
	 * Writes two right-aligned lines in the bottom-right corner: the serial line with its baseline
	 * 0.35 cm above the bottom, and below it the date, prefixed by the quoted label when the label
	 * is non-empty. The label must not be null.
	 */
	void drawSnDateTimeLabel(Canvas canvas, String sn, String label, Calendar dateTime) {
		Paint paint = new Paint();
		paint.setARGB(0xFF, 0, 0, 0);
		paint.setTextSize(16);
		paint.setAntiAlias(true);
		Rect bounds = new Rect();
		String datetime = DateFormat.format("dd.MM.yyyy, "+getTimeFormat(), dateTime).toString();
		String snint = "SN: "+sn;
		if (label.length()>0) {
			datetime="\""+label+"\" "+datetime;
		}
		paint.getTextBounds(snint, 0, snint.length(), bounds);
		float w = bounds.width();
		float h = bounds.height();
		canvas.drawText(snint, canvas.getWidth()-w-smToPix(fIndentX), canvas.getHeight()-smToPix(0.35f), paint);
		paint.getTextBounds(datetime, 0, datetime.length(), bounds);
		w = bounds.width();
		h = bounds.height();
		canvas.drawText(datetime, canvas.getWidth()-w-smToPix(fIndentX), canvas.getHeight()-smToPix(0.1f), paint);
	}
	
	String formatParamValFloat(float val) {
		// Values with magnitude of 1e6 or more print as "---"; the rest are rounded to one
		// decimal, e.g. 12.34 → round(123.4)/10 = 12.3.
		if (Math.abs(val)<1e6) val=((float)Math.round(val*10))/10;
		else return "---";
		return Float.toString(val);
	}
	
	String formatParamValDimFloat(float val, String dim) {
		// Value, a space, then the unit; an empty unit leaves a trailing space.
		String result=formatParamValFloat(val)+" ";
		result+=dim;
		return result;
	}

	String formatParamValInt(int val) {
		if (Math.abs(val)<1e6f) return Integer.toString(val);
		return "---";
	}

	String formatParamValDimInt(int val, String dim) {
		String result=formatParamValInt(val)+" ";
		result+=dim;
		return result;
	}
	
	void drawAnalysisParam(Canvas canvas, int x, int y, int dx, String name, String val, Paint pen) {
		canvas.drawText(name, x, y, pen);
		canvas.drawText(val, x+dx, y, pen);
	}
	
	/**
	 * Writes one block of rows per fetus, starting from 1 cm plus the text height of sample text.
	 * Rows are spaced by that height plus 0.1 cm, with names at x and values at x + dx. After each
	 * fetus, y jumps to 9 cm, which is where the second HR band starts, so the second block sits
	 * beside its own curve.
	 */
	void drawAnalysisParams(Canvas canvas, int x, int dx, int valWidth, RecordHeader hdr) {
		int txtDx = smToPix(0.1f);
		if (hdr==null)
			return;
		int nFetuses = hdr.getNumFetuses();
		if (nFetuses==0)
			return;
		Paint paint = new Paint();
		paint.setARGB(0xFF, 0, 0, 0);
		paint.setTextSize(22);
		paint.setAntiAlias(true);
		Rect bounds = new Rect();
		int y=smToPix(1);
		paint.getTextBounds("Test", 0, 4, bounds);
		y+=bounds.height();
		for (int i=0; i<nFetuses; i++) {
			RecordHeader.AnalysisParams ap = hdr.getAnalysisParams(i);
			drawAnalysisParam(canvas, x, y, dx, "Время анализа", formatParamValDimFloat(ap.fRecLen, "мин"), paint);
			y+=txtDx+bounds.height();
			drawAnalysisParam(canvas, x, y, dx, "Потери сигнала", formatParamValDimFloat(ap.fLP, "%"), paint);
			y+=txtDx+bounds.height();
			drawAnalysisParam(canvas, x, y, dx, "Базальная ЧСС", formatParamValDimFloat(ap.fBR, "уд/мин"), paint);
			y+=txtDx+bounds.height();
			drawAnalysisParam(canvas, x, y, dx, "Акцелераций", formatParamValDimInt(ap.nAcc15, ""), paint);
			y+=txtDx+bounds.height();
			drawAnalysisParam(canvas, x, y, dx, "Значимых децелераций", formatParamValDimInt(ap.nDec20, ""), paint);
			y+=txtDx+bounds.height();
			drawAnalysisParam(canvas, x, y, dx, "Высокая вариабельность", formatParamValDimInt(ap.nHV, "мин"), paint);
			y+=txtDx+bounds.height();
			drawAnalysisParam(canvas, x, y, dx, "Низкая вариабельность", formatParamValDimInt(ap.nLV, "мин"), paint);
			y+=txtDx+bounds.height();
			drawAnalysisParam(canvas, x, y, dx, "Синусоидальный ритм", formatParamValDimInt(ap.nSin, "мин"), paint);
			y+=txtDx+bounds.height();
			drawAnalysisParam(canvas, x, y, dx, "LTV", formatParamValDimFloat(ap.fLTV, "мс")+", "+formatParamValDimFloat(ap.fLTV_BPM, "уд/мин"), paint);
			y+=txtDx+bounds.height();
			drawAnalysisParam(canvas, x, y, dx, "STV", formatParamValDimFloat(ap.fSTV, "мс")+", "+formatParamValDimFloat(ap.fSTV_BPM, "уд/мин"), paint);
			y+=txtDx+bounds.height();
			drawAnalysisParam(canvas, x, y, dx, "Частота осцилляций", formatParamValDimFloat(ap.fLTF, "1/мин"), paint);
			y+=txtDx+bounds.height();
			drawAnalysisParam(canvas, x, y, dx, "Частота шевелений", formatParamValDimFloat(ap.fMPH, "1/час"), paint);
			y=smToPix(9)+bounds.height();
		}
	}
	
	void drawAlignedLine(Canvas canvas, int x1, int y1, int x2, int y2, Paint pen) {
		drawAlignedLineF(canvas, x1, y1, x2, y2, pen);
	}
	
	//shifts by half a pixel to hit pixel centers
	void drawAlignedLineF(Canvas canvas, float x1, float y1, float x2, float y2, Paint pen) {
		canvas.drawLine(x1+.5f, y1+.5f, x2+.5f, y2+.5f, pen);
	}
	
	public Bitmap Draw() {
		if (mNotify!=null) mNotify.onProgressChanged(0);
		arrPartBm = null;
		AnisBuffer ab = new AnisBuffer(mRecordBuff, mRecordBuff.length);
		int nFetuses = ab.getNumFetuses();
		int nOverlap = 0;
		// Samples come at 16 per second, so 960 per minute; e.g. 1000 samples give ceil(1.04) = 2
		// minute columns.
		int nMins = (int) Math.ceil(ab.getRecordLength()/16.0f/60.0f);
		// Height in cm summed from the layout constants; with one fetus it is 0.5+0.5+8+4+0.5+0.75
		// = 14.25 cm → 842 px.
		int sizeY = smToPix(fIndentY + fTimeHeight + fHrHeight * nFetuses + fTocoHeight + fIndentX + fInfoHeight);
		float minHcount = 13.5f; //minimal width, cm
		Paint pen = new Paint();
		pen.setTextSize(22);
		String sLongestStatsText = "Высокая вариабельность";
		Rect rt = new Rect();
		pen.getTextBounds(sLongestStatsText, 0, sLongestStatsText.length(), rt);
		// The statistics column is sized from the widest label and a wide sample value measured at
		// the same text size (22) that drawAnalysisParams uses.
		int statColDX = (int) Math.ceil(rt.width())+smToPix(fIndentX);
		sLongestStatsText = "22.2 мс, 22.2 уд/мин";
		pen.getTextBounds(sLongestStatsText, 0, sLongestStatsText.length(), rt);
		int statValDX = (int)Math.ceil(rt.width());
		int statWidth;
		if (mRecordHdr==null)
			statWidth=0;
		else
			statWidth=statColDX+statValDX+nOverlap+smToPix(fIndentX);
		// TOCO sits under one HR band, or under two when there are two fetuses.
		float fTocoPosY = fIndentY+fTimeHeight+fHrHeight*((nFetuses==2)?2:1);
		// One centimetre per minute plus 1 cm of margins plus the statistics column, but never
		// narrower than 13.5 cm (797 px).
		int sizeX = smToPix(nMins+nOverlap+1f) + statWidth;
		if (sizeX < smToPix(minHcount)) sizeX = smToPix(minHcount);
		Bitmap b = Bitmap.createBitmap(sizeX, sizeY, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		Canvas c = new Canvas(b);
		fillHrArea(c, fHr1PosY, nMins+nOverlap);
		if (nFetuses==2)
			fillHrArea(c, fHr2PosY, nMins+nOverlap);
		fillTocoArea(c, fTocoPosY, nMins+nOverlap);
		int nSecs = 0;
		for (int i=0; i<nMins+nOverlap; i++) {
			float fPosX = fIndentX+i*1;
			// HR labels appear every 10th minute, and TOCO labels at minutes 5, 15 …, so the two
			// label rows alternate along the paper.
			boolean bRepeat = i%10==0;
			drawGrid(c, fPosX, fHr1PosY, fHrHeight, fHrMin, fHrMax, fSmBpm, bRepeat, "ЧСП1");
			if (nFetuses==2)
				drawGrid(c, fPosX, fHr2PosY, fHrHeight, fHrMin, fHrMax, fSmBpm, bRepeat, "ЧСП2");
			drawGrid(c, fPosX, fTocoPosY, fTocoHeight, 0, 100f, 25f, i%10==5, "МА");
			if (i%10==0) {
				drawTimeLabel(c, nSecs, fPosX, fIndentY+fTimeHeight);
			}
			nSecs+=60;
		}
		RecordHeader hdr=null;
		if (mRecordHdr!=null) {
			hdr = new RecordHeader(mRecordHdr);
		}
		CtgRecord rec = ab.parseRecordBuffer();
		// Progress total: three passes of rec.mLen samples for one fetus (HR curve, TOCO curve,
		// movement marks), plus two more (curve and marks) for a second fetus.
		mMaxProgress = rec.mLen*3;
		if (nFetuses==2) mMaxProgress+=rec.mLen*2;
		mProgress = 0;
		mReady = false;
		ArrayList<ColorMark> hrMarks = (hdr!=null)?(parseHrMarks(hdr.getHrMarks(0))):(new ArrayList<ColorMark>());
		drawCurve(c, fHr1PosY, fHrHeight, rec.mHr0, fHrMin, fHrMax, hrMarks);
		if (nFetuses==2)
			drawCurve(c, fHr2PosY, fHrHeight, rec.mHr1, fHrMin, fHrMax, (hdr!=null)?(parseHrMarks(hdr.getHrMarks(1))):(hrMarks));
		drawCurve(c, fTocoPosY, fTocoHeight, rec.mToco, 0f, 100f, null);
		//scale frame
		Paint scaleLinePen = new Paint();
		scaleLinePen.setARGB(0xFF, 0, 0, 0);
		scaleLinePen.setAntiAlias(true);
		scaleLinePen.setStyle(Paint.Style.STROKE);
		//left
		drawAlignedLine(c, smToPix(fIndentX), smToPix(fIndentY+fTimeHeight), smToPix(fIndentX), smToPix(fTocoPosY+fTocoHeight), scaleLinePen);
		//right
		drawAlignedLine(c, smToPix(fIndentX+nMins+nOverlap), smToPix(fIndentY+fTimeHeight), smToPix(fIndentX+nMins+nOverlap), smToPix(fTocoPosY+fTocoHeight), scaleLinePen);
		//top
		drawAlignedLine(c, smToPix(fIndentX), smToPix(fIndentY+fTimeHeight), smToPix(fIndentX+nMins+nOverlap), smToPix(fIndentY+fTimeHeight), scaleLinePen);
		drawMovMarks(c, fHr1PosY, rec.mMov0);
		if (nFetuses==2)
			drawMovMarks(c, fHr2PosY, rec.mMov1);
		String sn = ab.getSn();
		drawSnDateTimeLabel(c, sn, mLabel, mReceivedAt);
		if (hdr!=null) 
			drawAnalysisParams(c, smToPix(fIndentX+nMins+nOverlap+0.5f), statColDX, statValDX, hdr);
		// Splitting starts by recording, for each minute, its right grid edge plus 1 px, with
		// sizeX appended as the last edge.
		if (nMins+nOverlap>1) {
			arrPartBm = new ArrayList<Bitmap>();
			ArrayList<Integer> arrPartSizes = new ArrayList<Integer>(); //in px
			for (int i=0; i<nMins+nOverlap; i++) {
				arrPartSizes.add(smToPix(i+fIndentX+1f)+1);
			}
			arrPartSizes.add(sizeX);
			// Turns cumulative edges into widths by working from the end, so each subtraction
			// still reads an unchanged earlier edge. E.g. edges 90 (smToPix(1.5)+1) and 149 give
			// widths 90 and 59; the first width keeps the left indent, and the last holds the
			// statistics column.
			for (int i=0; i<arrPartSizes.size()-1; i++) {
				arrPartSizes.set(arrPartSizes.size()-1-i, arrPartSizes.get(arrPartSizes.size()-1-i) - arrPartSizes.get(arrPartSizes.size()-2-i));
			}
			//group minute columns into parts no wider than 1024 px
			ArrayList<Integer> arrPartSizesNew = new ArrayList<Integer>();
			ArrayList<Integer> arrPartSizesNewStartPos = new ArrayList<Integer>();
			// Greedy packing: widths are added to the current part while the sum stays at or below
			// 1024 px; the part is then closed at its running start offset, and the loop ends
			// after the last width is packed.
			for (int i=0, partWidth=0, partStartOffset=0; true; ) {
				if (i==arrPartSizes.size() ||
					arrPartSizes.get(i)+partWidth>1024			) {
					arrPartSizesNew.add(partWidth);
					arrPartSizesNewStartPos.add(partStartOffset);
					partStartOffset+=partWidth;
					if (i==arrPartSizes.size())
						break;
					else
						partWidth=0;
				} else {
					partWidth+=arrPartSizes.get(i);
					i++;
				}
			}
			arrPartSizes = arrPartSizesNew; //in px
			// With a single part, no slices are made and arrPartBm is reset to null below.
			if (arrPartSizes.size()>1) {
				Paint pen1 = new Paint();
				pen1.setARGB(255,255,255,255);
				for (int i=0; i<arrPartSizes.size(); i++) {
					Bitmap btm = Bitmap.createBitmap(arrPartSizes.get(i), sizeY, Bitmap.Config.ARGB_8888);
					btm.eraseColor(Color.WHITE);
					Canvas cvs = new Canvas(btm);
					// Copies the part's horizontal slice from the full bitmap.
					cvs.drawBitmap(b, new Rect(arrPartSizesNewStartPos.get(i), 0, arrPartSizesNewStartPos.get(i)+arrPartSizes.get(i), sizeY), 
								new Rect(0, 0, arrPartSizes.get(i), sizeY), pen1);
					drawPartNumber(cvs, i+1, arrPartSizes.size());
					//hide sn+datum
					cvs.drawRect(0, sizeY-smToPix(0.65f), arrPartSizes.get(i), sizeY, pen1);
					drawSnDateTimeLabel(cvs, sn, mLabel, mReceivedAt);
					arrPartBm.add(btm);
				}
			}
			if (arrPartBm.size()<2) arrPartBm=null;
		}
		// The full bitmap is always returned; slices are available only through arrPartBm.
		return b;
	}

	/**
	 * Formats the literal pattern "HH" with the current time; if the result is the pattern text
	 * unchanged, a 12-hour pattern with AM/PM is returned, otherwise "HH:mm".
	 */
	public static String getTimeFormat() {
		String s = DateFormat.format("HH", Calendar.getInstance()).toString();
		boolean is24 = !(s.equals("HH")); 
		return is24?"HH:mm":"hh:mm a";
	}

}
