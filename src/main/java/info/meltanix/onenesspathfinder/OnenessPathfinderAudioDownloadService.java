/*
 * Runs one background thread per start command that walks the chosen sections verse by verse and
 * downloads each missing file of the named reciter through IOEssentials.download. A failed
 * download is skipped silently, so a later run fetches only what is still missing. onDestroy sets
 * the volatile stopped flag, which both loops check before each section and verse. Toasts reach
 * the main thread through a Handler created in onStartCommand.
 */
package info.meltanix.onenesspathfinder;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import info.meltanix.core.essentials.IOEssentials;
import info.meltanix.quran.Quran;
import info.meltanix.quran.QuranicVerse;
import info.meltanix.salat.recitation.QuranReciter;
import info.meltanix.salat.recitation.QuranReciterList;

import java.io.File;

/**
 * Downloads the audio files of a reciter that are not on the device yet, for one section
 * ("section" n) or for all of them ("section" 0), and stops itself when done.
 */
public class OnenessPathfinderAudioDownloadService extends Service {

	private volatile boolean stopped = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final QuranReciter reciter = QuranReciterList.getReciterByName(intent.getStringExtra("reciter"));
		// 0 is both the default when the extra is absent and the value that selects all 114
		// sections.
		final int section = intent.getIntExtra("section", 0);
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!IOEssentials.gotInternetConnection()) {
					toast(handler, R.string.NO_INTERNET);
				} else {
					// For section 0 s runs from 1 to 114, otherwise only over the given section;
					// section 36 runs s from 36 to 36.
					for (int s = section == 0 ? 1 : section; s <= (section == 0 ? 114 : section) && !stopped; s++) {
						for (int v = 1; v <= Quran.getInSectionVerseCount(s) && !stopped; v++) {
							QuranicVerse verse = Quran.getVerse(s, v);
							File f = reciter.getFile(verse);
							if (!f.exists()) {
								IOEssentials.download(f, reciter.getURL(verse));
							}
						}
					}
					// The finished toast is left out when the service was stopped midway.
					if (!stopped) {
						toast(handler, R.string.DownloadFinished);
					}
				}
				// Called on both paths, with or without a connection.
				stopSelf();
			}
		}).start();
		return Service.START_NOT_STICKY;
	}

	private void toast(Handler handler, final int message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), getString(message), Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}
}
