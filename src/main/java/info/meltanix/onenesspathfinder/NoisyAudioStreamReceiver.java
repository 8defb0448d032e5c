package info.meltanix.onenesspathfinder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Pauses the recitation when the audio is about to come out of the speaker, for example when the
 * headphones are unplugged.
 */
public class NoisyAudioStreamReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other broadcasts delivered here are ignored; only the becoming-noisy action pauses.
		if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
			MainActivity.pauseImam();
		}
	}
}
