/*
 * Plays a chat voice message when clicked. At most one message plays across all instances, tracked
 * by the static isPlaying and currentPlayListener and by the application's playMsgId. A click
 * first stops whatever is playing; if that was this same message, the click only stops it,
 * otherwise this message's local file is played. The voice view's selected state follows playback,
 * and the adapter is refreshed when playback stops.
 */
package com.peltavia.doctor.ask;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.easemob.chat.EMMessage;
import com.easemob.chat.VoiceMessageBody;
import com.peltavia.doctor.MyApplication;

import java.io.File;

/**
 * 点击播放语音消息，同一时间只播放一条；再点正在播放的那条则停止
 */
public class VoicePlayClickListener implements View.OnClickListener {
	/**
	 * These are static so a click on any message can reach the listener that is playing. playVoice
	 * sets them together and stopPlayVoice clears them together.
	 */
	public static boolean isPlaying = false;
	public static VoicePlayClickListener currentPlayListener = null;

	private EMMessage message;
	private View voiceView;
	private BaseAdapter adapter;
	private Activity activity;
	private boolean speakerOn;
	private MediaPlayer mediaPlayer;

	/**
	 * @param speakerOn 是否用扬声器播放
	 */
	public VoicePlayClickListener(EMMessage message, View voiceView, ImageView readStatusView, BaseAdapter adapter,
			Activity activity, boolean speakerOn) {
		this.message = message;
		this.voiceView = voiceView;
		this.adapter = adapter;
		this.activity = activity;
		this.speakerOn = speakerOn;
	}

	@Override
	public void onClick(View v) {
		MyApplication app = (MyApplication) activity.getApplicationContext();
		if (isPlaying) {
			// The comparison is made before stopping because stopPlayVoice clears playMsgId.
			boolean same = message.getMsgId().equals(app.playMsgId);
			currentPlayListener.stopPlayVoice();
			if (same) {
				return;
			}
		}
		String path = ((VoiceMessageBody) message.getBody()).getLocalUrl();
		// A null path or a missing file shows a message instead of playing.
		if (path == null || !new File(path).exists()) {
			Toast.makeText(activity, "语音文件不存在", Toast.LENGTH_SHORT).show();
			return;
		}
		playVoice(path);
	}

	private void playVoice(String path) {
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Turns the speakerphone on or off according to speakerOn before playback starts.
		audioManager.setSpeakerphoneOn(speakerOn);
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(path);
			// prepare() blocks until the file is ready. A failure in any step goes to the catch,
			// which releases the player and leaves the shared playing state unchanged.
			mediaPlayer.prepare();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// When playback reaches the end, it goes through the same cleanup as a manual
					// stop.
					stopPlayVoice();
				}
			});
			mediaPlayer.start();
		} catch (Exception e) {
			mediaPlayer.release();
			mediaPlayer = null;
			Toast.makeText(activity, "语音播放失败", Toast.LENGTH_SHORT).show();
			return;
		}
		// The shared state is set only after start() returns, so a failed attempt never marks a
		// message as playing.
		isPlaying = true;
		currentPlayListener = this;
		((MyApplication) activity.getApplicationContext()).playMsgId = message.getMsgId();
		voiceView.setSelected(true);
	}

	/**
	 * Releases the player and clears all shared playing state. When nothing is playing, it still
	 * resets the flags, the view and the adapter.
	 */
	public void stopPlayVoice() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		isPlaying = false;
		currentPlayListener = null;
		((MyApplication) activity.getApplicationContext()).playMsgId = null;
		voiceView.setSelected(false);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
