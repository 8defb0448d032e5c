package info.meltanix.salat.recitation.imam;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import info.meltanix.salat.recitation.RecitationManager;

/**
 * Leads a recitation on a worker thread, one audio file after another, and keeps the state the
 * app reads: the status, paused (pause before next, or at once by a first terminate()), held
 * (audio focus lost for a while), alive.
 */
public abstract class Imam {

	/**
	 * Statuses: before begin(), reciting, halted at a prostration verse until proceed(), an audio
	 * file could not be fetched (the worker keeps trying), from begin() until the first file plays.
	 */
	public static final int NOT_BEGUN = 0, RECITING = 1, PROSTRATION = 2, FETCHING_FAILED = 3, PREPARING = 4;

	/**
	 * Shared by the worker threads and the app; start() adds outside the imam's lock. Callers that
	 * iterate while imams may end should copy it first, as toArray() does.
	 */
	private static final List<Imam> aliveImams = Collections.synchronizedList(new ArrayList<Imam>());

	private int status = NOT_BEGUN;
	private boolean alive;
	private boolean paused;
	/** Paused at once (by terminate()) rather than before the next verse. */
	private boolean pausedNow;
	private boolean held;
	private MediaPlayer player;
	/** The player has been started and has not completed. */
	private boolean playing;
	private AudioManager audioManager;

	private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int change) {
			synchronized (Imam.this) {
				if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
					held = true;
					// Only a started file is paused. A file that terminate() already paused stays
					// so, and focus coming back must not restart it.
					if (playing && !pausedNow) {
						player.pause();
					}
				} else if (change == AudioManager.AUDIOFOCUS_GAIN && held) {
					held = false;
					// pausedNow means terminate() paused the file; revive() restarts it later, not
					// the focus gain.
					if (playing && !pausedNow) {
						player.start();
					}
					// Wakes play(), which waits while held.
					Imam.this.notifyAll();
				}
			}
		}
	};

	/** The imams that have begun and not ended, oldest first. */
	public static List<Imam> getAliveImams() {
		return aliveImams;
	}

	public synchronized boolean isAlive() {
		return alive;
	}

	public synchronized boolean isPaused() {
		return paused;
	}

	/** Audio focus is lost for a while (a call, for example); recitation goes on when it returns. */
	public synchronized boolean isHeld() {
		return held;
	}

	public synchronized int getStatus() {
		return status;
	}

	/** Recitation stops before the next verse: the current one finishes, and the imam waits on the next. */
	public synchronized void pause() {
		paused = true;
	}

	/** Ends the pause: the paused file plays on, or the verse the imam waits on begins. */
	public synchronized void revive() {
		if (paused) {
			paused = false;
			// After pause() alone the file never stopped, so only a pause by terminate() restarts
			// the player. While held, the focus gain restarts it instead.
			if (pausedNow && playing && !held) {
				player.start();
			}
			pausedNow = false;
			notifyAll();
		}
	}

	/** Goes on after a prostration verse. */
	public synchronized void proceed() {
		if (status == PROSTRATION) {
			status = RECITING;
			notifyAll();
		}
	}

	/** The first call on an unpaused imam pauses it at once; a call on a paused imam ends it. */
	public synchronized void terminate() {
		// A second terminate() after end() does nothing, so callers may send one more than needed.
		if (!alive) {
			return;
		}
		if (!paused) {
			paused = true;
			pausedNow = true;
			if (playing) {
				player.pause();
			}
		} else {
			end();
		}
	}

	/** Marks the imam alive and takes audio focus and the media buttons; the worker runs next. */
	protected void start(Runnable worker) {
		synchronized (this) {
			alive = true;
			status = PREPARING;
		}
		aliveImams.add(this);
		audioManager = (AudioManager) RecitationManager.getContext().getSystemService(Context.AUDIO_SERVICE);
		audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		audioManager.registerMediaButtonEventReceiver(RecitationManager.getRemoteControlReceiver());
		new Thread(worker).start();
	}

	/** Ends the recitation: the player is released, the imam leaves the list and the worker stops. */
	protected synchronized void end() {
		// end() may run more than once: from terminate() and from the worker.
		if (!alive) {
			return;
		}
		alive = false;
		aliveImams.remove(this);
		if (player != null) {
			player.release();
			player = null;
			// Clears playing so that awaitCompletion() stops waiting.
			playing = false;
		}
		audioManager.abandonAudioFocus(focusListener);
		audioManager.unregisterMediaButtonEventReceiver(RecitationManager.getRemoteControlReceiver());
		// Every await method wakes, sees alive false and returns false.
		notifyAll();
	}

	/**
	 * Starts playing f once the imam is neither paused at once nor held. False when the imam
	 * ended first.
	 */
	protected synchronized boolean play(File f) throws IOException, InterruptedException {
		// Waits only on a pause by terminate() or a focus loss. A pause() before the next verse is
		// awaited in awaitRevival().
		while (alive && (pausedNow || held)) {
			wait();
		}
		if (!alive) {
			return false;
		}
		final MediaPlayer p = new MediaPlayer();
		p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				synchronized (Imam.this) {
					// A completion from a player that was released or replaced is ignored.
					if (mp == player) {
						playing = false;
						Imam.this.notifyAll();
					}
				}
			}
		});
		// Assigned before prepare(), so end() still releases a player whose setDataSource() or
		// prepare() throws.
		player = p;
		p.setDataSource(f.getPath());
		// prepare() runs under the lock, so pause, terminate and focus changes wait until the file
		// starts.
		p.prepare();
		status = RECITING;
		playing = true;
		p.start();
		return true;
	}

	/** Waits until the file play() started has finished. False when the imam ended first. */
	protected synchronized boolean awaitCompletion() throws InterruptedException {
		while (alive && playing) {
			wait();
		}
		if (player != null) {
			player.release();
			player = null;
		}
		return alive;
	}

	/** After a prostration verse: waits until proceed(). False when the imam ended meanwhile. */
	protected synchronized boolean awaitProceed() throws InterruptedException {
		status = PROSTRATION;
		while (alive && status == PROSTRATION) {
			wait();
		}
		return alive;
	}

	/** On the next verse: waits while paused. False when the imam ended meanwhile. */
	protected synchronized boolean awaitRevival() throws InterruptedException {
		while (alive && paused) {
			wait();
		}
		return alive;
	}

	/** Sets status 3 and waits a second before the next try. False when the imam ended. */
	protected synchronized boolean awaitRetry() throws InterruptedException {
		status = FETCHING_FAILED;
		// Also returns early on any notifyAll(), from end(), revive() or proceed(). The status
		// stays 3 until the next play() sets RECITING.
		wait(1000);
		return alive;
	}
}
