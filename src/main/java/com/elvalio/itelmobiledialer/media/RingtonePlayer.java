/*
 * Alerts for an incoming call with the default ringtone, ringer vibration and speakerphone, and
 * solos the ring stream. The static isRinging flag is shared with AudioPlayerThread, which skips
 * decoding and leaves the audio mode unchanged while it is set. startRinging saves the audio mode
 * before switching to ringtone mode; finishRinging restores it, or switches to communication mode
 * if the call was accepted.
 */
package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;

public final class RingtonePlayer {

	public static boolean isRinging;

	private Context context;
	private Vibrator vibrator;
	
	private AudioManager audioManager;

	/**
	 * Delay 0 ms, vibrate 200, pause 500, vibrate 500, pause 200; repeat index 0 loops this until
	 * finishRinging cancels it.
	 */
	private static final long[] VIBRATION_PATTERN = { 0, 200, 500, 500, 200 };

	private Ringtone ringtone;
	private int savedMode;

	public RingtonePlayer(Context context) {
		this.context = context;
		this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
		this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public final void startRinging() {
		// The guard keeps a second call from saving MODE_RINGTONE over the mode saved by the
		// first.
		if (!isRinging) {
			isRinging = true;

			audioManager.setStreamSolo(AudioManager.STREAM_RING, true);

			ringtone = RingtoneManager.getRingtone(this.context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));

			savedMode = audioManager.getMode();
			audioManager.setMode(AudioManager.MODE_RINGTONE);
			ringtone.play();

			if (audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER)) {
				vibrator.vibrate(VIBRATION_PATTERN, 0);
			}
			audioManager.setSpeakerphoneOn(true);
		}
	}

	public final void finishRinging(boolean accepted) {
		audioManager.setStreamSolo(AudioManager.STREAM_RING, false);
		// An accepted call goes to communication mode on API 11 and later; a rejected one returns
		// to the mode saved when ringing started.
		if (accepted) {
			if (Build.VERSION.SDK_INT >= 11)
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		} else {
			audioManager.setMode(savedMode);
		}
		isRinging = false;
		// Turn the speakerphone off unless the call screen keeps it on.
		if (!CallFrameGUIActivity.speakerEnabled) {
			audioManager.setSpeakerphoneOn(false);
		}

		vibrator.cancel();
		if (ringtone != null) {
			ringtone.stop();
			ringtone = null;
		}
	}
}
