package ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Joins MPEG-4 audio recordings of one format (the AAC track written by PSAudioRecorder).
 */
public class PSMp4Parser {

    private static final int SAMPLES_PER_AAC_FRAME = 1024;

    /**
     * Appends the audio of appendFilePath to the end of mainFilePath, which is rewritten in place.
     * The appended file is deleted afterwards. On a read or write error both files stay as they
     * were.
     */
    public static void append(String mainFilePath, String appendFilePath) {
        File mergedFile = new File(mainFilePath + ".merge");
        MediaMuxer muxer = null;
        MediaExtractor extractor = null;
        try {
            muxer = new MediaMuxer(mergedFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int trackIndex = -1;
            long offsetUs = 0;

            for (String path : new String[]{mainFilePath, appendFilePath}) {
                extractor = new MediaExtractor();
                extractor.setDataSource(path);
                extractor.selectTrack(0);
                MediaFormat format = extractor.getTrackFormat(0);
                if (trackIndex < 0) {
                    trackIndex = muxer.addTrack(format);
                    muxer.start();
                }

                long lastSampleUs = offsetUs;
                while ((info.size = extractor.readSampleData(buffer, 0)) >= 0) {
                    info.offset = 0;
                    info.presentationTimeUs = offsetUs + extractor.getSampleTime();
                    info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                            ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    muxer.writeSampleData(trackIndex, buffer, info);
                    lastSampleUs = info.presentationTimeUs;
                    extractor.advance();
                }
                // The next recording starts one frame after the last sample of this one.
                offsetUs = lastSampleUs + SAMPLES_PER_AAC_FRAME * 1000000L
                        / format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                extractor.release();
                extractor = null;
            }

            muxer.stop();
            muxer.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            if (extractor != null) {
                extractor.release();
            }
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (RuntimeException releaseError) {
                    releaseError.printStackTrace();
                }
            }
            mergedFile.delete();
            return;
        }

        mergedFile.renameTo(new File(mainFilePath));
        new File(appendFilePath).delete();
    }
}
