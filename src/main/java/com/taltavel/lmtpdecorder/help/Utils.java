package com.taltavel.lmtpdecorder.help;

import android.os.Environment;

import com.taltavel.lmtpdecorder.record.FileRecord;

import java.io.File;

public class Utils {

	/**
	 * The directory of the wave recordings on external storage. It is created if missing.
	 */
	public static File getRecordFilePath() {
		File path = new File(Environment.getExternalStorageDirectory(), "lmtpdecorder/record");
		path.mkdirs();
		return path;
	}

	/**
	 * Deletes the previous wave recordings.
	 */
	public static void cleanRecordFiles() {
		File[] files = getRecordFilePath().listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.getName().endsWith(FileRecord.mWaveFileSuffix)) {
				file.delete();
			}
		}
	}
}
