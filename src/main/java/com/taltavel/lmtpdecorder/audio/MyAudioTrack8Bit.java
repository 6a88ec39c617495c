/*
 * Plays 8-bit mono PCM at 4000 Hz through a streaming AudioTrack. Call prepareAudioTrack first: it
 * builds the track and starts it. writeAudioTrack then feeds chunks. releaseAudioTrack frees the
 * track and nulls the field, so any later write needs another prepare.
 */
package com.taltavel.lmtpdecorder.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * android官方提供的音频播放组件AudioTrack接口
 * 功能： 播放8Bit原始音频数据
 */

public class MyAudioTrack8Bit {
	
	/**
	 * Null before prepareAudioTrack and after releaseAudioTrack; both other methods use it without
	 * a null check.
	 */
	public AudioTrack mAudioTrack = null; 

	/**
	 *  初始化AudioTrack组件，设置AudioTrack对象的播放参数
	 */
	public void prepareAudioTrack(){
		//采样率设置
		final int frequency = 4000;
		//单声道设置
		final int channelConfiguration = AudioFormat.CHANNEL_OUT_MONO;
		//采样精度设置
        final int audioEncoding = AudioFormat.ENCODING_PCM_8BIT;		
		
		//根据以上设置，自动计算最小缓冲区的大小
		int minBufSize = AudioTrack.getMinBufferSize(frequency, channelConfiguration, audioEncoding); 
		//设置缓冲区的大小为最小缓冲区的3倍
        int bufferSize = 3 * minBufSize;		
		
        // MODE_STREAM takes data piece by piece through write, and the buffer three times the
        // minimum leaves room between writes.
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
        		frequency, channelConfiguration, audioEncoding, bufferSize, 
        		AudioTrack.MODE_STREAM);
        
        // Playback starts here, so bytes written later play as soon as they are queued.
        mAudioTrack.play();
		
	}
	
	/**
	 *  将音频数据写入AudioTrack输出缓冲区
	 */
	public void writeAudioTrack(byte[] audioData, int offsetInBytes, int sizeInBytes){
		// In stream mode this write blocks until the bytes are queued in the track's buffer.
		mAudioTrack.write(audioData, offsetInBytes, sizeInBytes);
	}
	
	/**
	 *  释放AudioTrack组件拥有的相关资源
	 */	
	public void releaseAudioTrack(){
		mAudioTrack.release();
		mAudioTrack = null;
	}

}
