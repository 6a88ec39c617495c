package com.taltavel.lmtpdecorder.record;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 44-byte RIFF/WAVE header of a PCM recording at 4000 Hz, 8 bits, mono, the format of the
 * monitor sound.
 */
public class WaveFileHeader {

	private static final int SAMPLE_RATE = 4000;
	private static final short BITS_PER_SAMPLE = 8;
	private static final short CHANNELS = 1;
	private static final int HEADER_SIZE = 44;

	private int dataSize = 0;

	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}

	/**
	 * Writes the header over the first 44 bytes of the file, leaving the audio data after it
	 * untouched. Call it once before the data and again with the final data size.
	 */
	public void writeFileHeader(File file) {
		short blockAlign = (short) (CHANNELS * BITS_PER_SAMPLE / 8);
		ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes());
		header.putInt(HEADER_SIZE - 8 + dataSize);
		header.put("WAVE".getBytes());
		header.put("fmt ".getBytes());
		header.putInt(16);
		header.putShort((short) 1);
		header.putShort(CHANNELS);
		header.putInt(SAMPLE_RATE);
		header.putInt(SAMPLE_RATE * blockAlign);
		header.putShort(blockAlign);
		header.putShort(BITS_PER_SAMPLE);
		header.put("data".getBytes());
		header.putInt(dataSize);

		try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw")) {
			randomAccessFile.seek(0);
			randomAccessFile.write(header.array());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
