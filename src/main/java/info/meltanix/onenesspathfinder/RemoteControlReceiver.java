/*
 * Turns media-button broadcasts into calls on the first alive imam. When the audio service starts,
 * it leaves this as the only one. Play revives a paused imam, and stop terminates a live one.
 */
package info.meltanix.onenesspathfinder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import info.meltanix.salat.recitation.imam.DhikrImam;
import info.meltanix.salat.recitation.imam.Imam;

public class RemoteControlReceiver extends BroadcastReceiver {		
	
	@Override
	public void onReceive(Context context, Intent intent) {		
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {			
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			// The first alive imam is cast to DhikrImam. An empty list gives null, and each branch
			// below checks for null before acting.
			DhikrImam imam = Imam.getAliveImams().size() > 0 ? (DhikrImam) Imam.getAliveImams().get(0) : null;
			
			if (KeyEvent.KEYCODE_MEDIA_PLAY == event.getKeyCode()) {
				if (imam != null && imam.isAlive() && imam.isPaused())
					imam.revive();
			} else if (KeyEvent.KEYCODE_MEDIA_PAUSE == event.getKeyCode()) {
				if (imam != null && imam.isAlive() && !imam.isPaused())
					imam.terminate();
			} else if (KeyEvent.KEYCODE_MEDIA_STOP == event.getKeyCode()) {
				if (imam != null && imam.isAlive()) {
					imam.terminate();
					imam.terminate();
				}
			}			
		}			
	}	
}
