/*
 * Writes raw audio bytes to a .wav file. A prepareWaveFile variant opens the file for appending
 * and writes a header; writeWaveData then appends and flushes data while counting bytes. finished
 * closes the stream and rewrites the header with that byte count, so it must come after the
 * writes.
 */
package com.taltavel.lmtpdecorder.record;

import com.taltavel.lmtpdecorder.help.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileRecord {

	public static final String mWaveFileSuffix = ".wav";
	private WaveFileHeader mWaveFileHeader = null;
	private File path = Utils.getRecordFilePath();
	private String mFileName = null;		
	File mWaveFile = null;
	private FileOutputStream mWaveFileOutputStream = null;
	private int dataLength = 0;

	
	public FileRecord() {
		// The default file name is the creation time in milliseconds.
		this.mFileName = String.valueOf(System.currentTimeMillis());
	}

	public void prepareWaveFile() {
		dataLength = 0;
		// The no-argument form calls Utils.cleanRecordFiles before creating its file.
		Utils.cleanRecordFiles();
		try {
			mWaveFile = new File(path, mFileName + mWaveFileSuffix);
			mWaveFileOutputStream = new FileOutputStream(mWaveFile, true);
			mWaveFileHeader = new WaveFileHeader();
			mWaveFileHeader.writeFileHeader(mWaveFile);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void prepareWaveFile(File path,String pName) {
		dataLength = 0;
		try {
			mWaveFile = new File(path, pName + mWaveFileSuffix);
			mWaveFileOutputStream = new FileOutputStream(mWaveFile, true);
			mWaveFileHeader = new WaveFileHeader();
			mWaveFileHeader.writeFileHeader(mWaveFile);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	public void prepareWaveFile(File fullPName) {
		dataLength = 0;
		try {
			// The suffix is appended to the whole path string, so a path ending in rec becomes
			// rec.wav.
			mWaveFile = new File(fullPName + mWaveFileSuffix);
			mWaveFileOutputStream = new FileOutputStream(mWaveFile, true);
			mWaveFileHeader = new WaveFileHeader();
			mWaveFileHeader.writeFileHeader(mWaveFile);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void writeWaveData(byte[] data) {
		// Data written before a prepare call or after finished is dropped.
		if(mWaveFileOutputStream==null)return;
		try {
			mWaveFileOutputStream.write(data);
			mWaveFileOutputStream.flush();
			dataLength += data.length;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void finished() {
		if(mWaveFileOutputStream==null)return;
		try {
			mWaveFileOutputStream.close();
			mWaveFileOutputStream = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		mWaveFileHeader.setDataSize(dataLength);
		mWaveFileHeader.writeFileHeader(mWaveFile);
		mWaveFileHeader = null;
	}

	/**
	 * dataLength is not reset here, so a later finished stores the total of bytes written before
	 * and after reopening.
	 */
	public void reopenWaveFile() {
		try {
			mWaveFileOutputStream = new FileOutputStream(mWaveFile, true);
			mWaveFileHeader = new WaveFileHeader();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

}
