// Stand-in for the EaseMob chat SDK (not the real SDK): records a voice message with MediaRecorder
// and reports the sound level (0 to 13) to the handler while it records.
package com.easemob.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

public class VoiceRecorder {
	private final Handler handler;
	private MediaRecorder recorder;
	private File file;
	private long startTime;

	public VoiceRecorder(Handler handler) {
		this.handler = handler;
	}

	public String startRecording(String appKey, String username, Context context) throws IOException {
		discardRecording();
		File dir = new File(context.getFilesDir(), "voice");
		dir.mkdirs();
		file = new File(dir, username + System.currentTimeMillis() + ".amr");
		file.createNewFile();
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(file.getAbsolutePath());
		recorder.prepare();
		recorder.start();
		startTime = System.currentTimeMillis();
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (isRecording()) {
					MediaRecorder current = recorder;
					int level = current == null ? 0 : Math.min(13, current.getMaxAmplitude() * 13 / 32767);
					handler.sendEmptyMessage(level);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}).start();
		return file.getAbsolutePath();
	}

	public boolean isRecording() {
		return recorder != null;
	}

	/** 停止录音，返回录音秒数；不足1秒返回0，录音失败返回-1011 */
	public int stopRecoding() {
		if (recorder == null) {
			return 0;
		}
		int seconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			seconds = -1011;
		}
		recorder.release();
		recorder = null;
		if (seconds <= 0) {
			file.delete();
		}
		return seconds;
	}

	public void discardRecording() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException ignored) {
			}
			recorder.release();
			recorder = null;
			file.delete();
		}
	}

	public String getVoiceFilePath() {
		return file == null ? null : file.getAbsolutePath();
	}
}
