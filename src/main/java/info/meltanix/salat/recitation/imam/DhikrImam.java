package info.meltanix.salat.recitation.imam;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import info.meltanix.core.essentials.IOEssentials;
import info.meltanix.quran.Quran;
import info.meltanix.quran.QuranicVerse;
import info.meltanix.salat.recitation.Dhikr;
import info.meltanix.salat.recitation.QuranReciter;

/**
 * Recites a dhikr verse by verse: the reciter's file, then the text reciter's if any, each
 * fetched from the server first when missing. Halts after a prostration verse until proceed(),
 * and starts over at the end when looping.
 */
public class DhikrImam extends Imam {

	/**
	 * Matched against QuranicVerse.toString(), so entries are "section:verse" without padding.
	 */
	private static final List<String> PROSTRATION_VERSES = Arrays.asList("7:206", "13:15", "16:50", "17:109", "19:58",
			"22:18", "22:77", "25:60", "27:26", "32:15", "38:24", "41:38", "53:62", "84:21", "96:19");

	/**
	 * Shared across threads. The no-argument constructor throws NullPointerException if nothing
	 * was proposed.
	 */
	private static volatile DhikrImam candidate;

	private final Dhikr dhikr;
	private final QuranReciter reciter;
	private final QuranReciter textReciter;
	private volatile boolean loop;
	private volatile boolean forceUpdates;

	/** Offers the imam that the next DhikrImam() copies. */
	public static void propose(DhikrImam imam) {
		candidate = imam;
	}

	public static DhikrImam getImamCandidate() {
		return candidate;
	}

	/** An imam with the proposed candidate's dhikr, reciters and loop. */
	public DhikrImam() {
		// Shares the candidate's Dhikr object, so both imams move the same cursor.
		this(candidate.dhikr, candidate.reciter, candidate.textReciter);
		// forceUpdates is not copied and starts as false.
		loop = candidate.loop;
	}

	/** textReciter may be null: the reciter's files only. */
	public DhikrImam(Dhikr dhikr, QuranReciter reciter, QuranReciter textReciter) {
		this.dhikr = dhikr;
		this.reciter = reciter;
		this.textReciter = textReciter;
	}

	public void begin() {
		start(new Runnable() {
			@Override
			public void run() {
				try {
					recite();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
				} finally {
					// end() runs on every exit; an interruption is swallowed here.
					end();
				}
			}
		});
	}

	private void recite() throws IOException, InterruptedException {
		while (true) {
			QuranicVerse verse = dhikr.getCurrentVerse();
			// The text reciter follows the reciter on the same verse. A failure in either stops
			// the recitation.
			if (!recite(reciter, verse, true) || (textReciter != null && !recite(textReciter, verse, false))) {
				return;
			}
			// True only when a verse follows the current one.
			boolean more = dhikr.getNumberOfVersesRemaining() > 1;
			// Under the imam's lock, so that an imam ended meanwhile leaves the dhikr where it is.
			synchronized (this) {
				// Waits only when more verses follow, so a prostration verse at the end never
				// halts. A false result stops the recitation.
				if (more && PROSTRATION_VERSES.contains(verse.toString()) && !awaitProceed()) {
					return;
				}
				if (more) {
					dhikr.next();
				} else if (loop) {
					dhikr.rewind();
				} else {
					return;
				}
				// A pause before next waits on the next verse, so the app shows that verse.
				if (!awaitRevival()) {
					return;
				}
			}
		}
	}

	/** Fetches and plays r's file of verse, prefetching the next verse's files when asked. */
	private boolean recite(QuranReciter r, QuranicVerse verse, boolean prefetch) throws IOException, InterruptedException {
		if (!fetch(r, verse) || !play(r.getFile(verse))) {
			return false;
		}
		// Runs only in the reciter's pass and only when a next verse exists. Results are ignored,
		// because the next verse's fetch retries anyway.
		if (prefetch && forceUpdates && dhikr.getNumberOfVersesRemaining() > 1) {
			QuranicVerse next = Quran.getVerse(verse.getIndex() + 1);
			fetchOnce(reciter, next);
			if (textReciter != null) {
				fetchOnce(textReciter, next);
			}
		}
		return awaitCompletion();
	}

	/** Downloads r's missing file of verse, trying again every second until it comes or the imam ends. */
	private boolean fetch(QuranReciter r, QuranicVerse verse) throws InterruptedException {
		while (!fetchOnce(r, verse)) {
			// A false result from awaitRetry abandons the verse.
			if (!awaitRetry()) {
				return false;
			}
		}
		return true;
	}

	private static boolean fetchOnce(QuranReciter r, QuranicVerse verse) {
		File f = r.getFile(verse);
		// An existing file is never downloaded again.
		return f.exists() || IOEssentials.download(f, r.getURL(verse));
	}

	/** The verse being recited. */
	public QuranicVerse getVerse() {
		return dhikr.getCurrentVerse();
	}

	public Dhikr getDhikr() {
		return dhikr;
	}

	public QuranReciter getReciter() {
		return reciter;
	}

	public QuranReciter getTextReciter() {
		return textReciter;
	}

	public boolean getLoop() {
		return loop;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	/** Whether the next verse's files are fetched while the current one plays. */
	public void setForceUpdates(boolean forceUpdates) {
		this.forceUpdates = forceUpdates;
	}
}
