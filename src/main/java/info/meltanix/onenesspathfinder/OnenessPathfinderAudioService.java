/*
 * Runs a recitation as a started service. Each start ends any imams still alive, begins a new
 * DhikrImam, and hands it to a background thread. That thread polls the imam's status every 10 ms.
 * It waits out preparing and failed-fetch states, saves the index of each new verse under
 * "currentVerseIndex", and shows the verse and reciter in notification 111. When the imam is no
 * longer alive, the thread stops this start with its start id. onDestroy terminates the current
 * imam and clears the shared fields.
 */
package info.meltanix.onenesspathfinder;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import info.meltanix.core.essentials.IOEssentialsAndroid;
import info.meltanix.quran.QuranicVerse;
import info.meltanix.salat.recitation.RecitationManager;
import info.meltanix.salat.recitation.imam.DhikrImam;
import info.meltanix.salat.recitation.imam.Imam;

public class OnenessPathfinderAudioService extends Service {		

	/**
	 * Listens for ACTION_AUDIO_BECOMING_NOISY while an imam plays. It is registered on each start
	 * and unregistered in onDestroy only if an imam was created.
	 */
	private NoisyAudioStreamReceiver noisyReceiver;	
	private DhikrImam imam;
	private ConnectivityManager conMgr;
	private Handler handler;
	/**
	 * The last verse written to preferences and the notification. It is read and replaced by the
	 * watcher thread, so a verse that repeats across polls is written only once.
	 */
	private QuranicVerse lastVerse;
	private SharedPreferences.Editor edit;
	private NotificationCompat.Builder mBuilder;
	private NotificationManager mNotificationManager;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound; it only runs through startService.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Fields are only set up when a candidate exists; every later use sits behind the same
		// check.
		if (DhikrImam.getImamCandidate() != null) {
			conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			noisyReceiver = new NoisyAudioStreamReceiver();			
						
			mBuilder = new NotificationCompat.Builder(this);
			Intent notificationIntent = new Intent(this, MainActivity.class);
			notificationIntent.putExtra("notificationClick", true);
			// Tapping the notification opens MainActivity with the boolean extra notificationClick
			// set to true, using request code 1 and no flags.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 1, notificationIntent, 0);		
			mBuilder.setSmallIcon(R.drawable.recitation_notification).setOnlyAlertOnce(true).setContentIntent(contentIntent);
			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			
			// Kept as a field so the watcher thread can write the verse index without fetching
			// preferences again.
			edit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		}
	}	

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		if (DhikrImam.getImamCandidate() != null) {
			handler = new Handler();
			RecitationManager.setContext(getApplicationContext());
			RecitationManager.setRemoteControlReceiver(new ComponentName(getPackageName(), RemoteControlReceiver.class.getName()));
			
			// Ends every imam still alive, checking every 10 ms, so the new imam is index 0 in
			// getAliveImams, which RemoteControlReceiver reads. The loop only ends once terminate
			// removes each imam from that list.
			while (Imam.getAliveImams().size() > 0) {
				Imam.getAliveImams().get(0).terminate();
				Imam.getAliveImams().get(0).terminate();
				SystemClock.sleep(10);
			}
			
			imam = new DhikrImam();
			// Forced updates are turned on only when more than one verse remains; with exactly one
			// left they stay off.
			if (imam.getDhikr().getNumberOfVersesRemaining() > 1)
				imam.setForceUpdates(true);
			
			registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
			imam.begin();
			// Chooses the title by verse count. For example, a count of 1 gives NotificationTitle,
			// and 3 gives NotificationTitle2.
			mBuilder.setContentTitle(imam.getDhikr().getVerseCount() > 1 ? getResources().getString(R.string.NotificationTitle2) : getResources().getString(R.string.NotificationTitle));
			
			// Watches the imam, keeps the notification in sync and stops the service once recitation ends
			new Thread(new Runnable() {
				// This start's own references, which onDestroy's nulling and a later start leave alone.
				private final DhikrImam imam = OnenessPathfinderAudioService.this.imam;
				private final ConnectivityManager conMgr = OnenessPathfinderAudioService.this.conMgr;
				private final NotificationCompat.Builder mBuilder = OnenessPathfinderAudioService.this.mBuilder;
				private final NotificationManager mNotificationManager = OnenessPathfinderAudioService.this.mNotificationManager;

				@Override
				public void run() {
					// Gives the imam 500 ms to get going. If it is no longer alive by then, the
					// service shows a no-internet toast instead of going to the foreground.
					SystemClock.sleep(500);
					
					// Id 111 is the same id every later notify uses, so those updates replace this
					// foreground notification rather than adding new ones.
					if (imam != null && imam.isAlive()) 
						startForeground(111, mBuilder.build());
					else {
						// handler was created in onStartCommand on the main thread, so the toast
						// runs there and not on this worker thread.
						handler.post(new Runnable() {							
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.NO_INTERNET),Toast.LENGTH_LONG).show();							
							}
						});
					}
					
					// Every check repeats "imam != null && imam.isAlive()" because onDestroy can
					// terminate the imam from another thread at any point.
					while (imam != null && imam.isAlive()) {					
						if (imam != null && imam.isAlive() && imam.getStatus() == Imam.PREPARING) 
							while (imam != null && imam.isAlive() && imam.getStatus() == Imam.PREPARING) 
								SystemClock.sleep(10);
						
						if (imam != null && imam.isAlive() && imam.getStatus() == Imam.FETCHING_FAILED) {
							// A failed fetch with no connection ends recitation at once instead of
							// waiting.
							if (!IOEssentialsAndroid.gotInternetConnection(conMgr)) {
								imam.terminate();
								imam.terminate();	
								break;
							}
							
							// Allows a failed fetch about 3000 ms, polled every 10 ms, before giving up
							// with a no-internet toast.
							int counter = 3000;
							while (imam != null && imam.isAlive() && imam.getStatus() == Imam.FETCHING_FAILED) {
								if (counter > 0) {							
									SystemClock.sleep(10);
									counter -= 10;
								} else
									break;
							}
							
							// Reached once the 3000 ms budget runs out or the status changes. Only
							// a fetch that is still failing gives the toast and ends recitation;
							// any other status lets the loop go on.
							if (imam != null && imam.isAlive() && imam.getStatus() == Imam.FETCHING_FAILED) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(RecitationManager.getContext(), getResources().getString(R.string.NO_INTERNET), Toast.LENGTH_LONG).show();
									}
								});
								imam.terminate();
								imam.terminate();
								break;
							}
						}
						
						if (imam != null && imam.isAlive() && imam.getStatus() == Imam.PROSTRATION) {
							// While the activity is stopped the imam is moved on directly;
							// otherwise the loop waits for the halt to clear by itself.
							if (MainActivity.activityStopped)
								imam.proceed();							
							else {
								while (imam != null && imam.isAlive() && imam.getStatus() == Imam.PROSTRATION) 
									SystemClock.sleep(10);
							}
						}
						
						QuranicVerse qv = null;
						if (imam != null && imam.isAlive())
							qv = imam.getVerse();
						
						if (qv != null) {
							if (lastVerse == null || !lastVerse.equals(qv)) {
								lastVerse = qv;
								edit.putInt("currentVerseIndex", qv.getIndex());
								edit.apply();
								
								// While paused, the text is left alone here; the branch below sets
								// it together with the pause icon.
								if (!imam.isPaused()) {
									mBuilder.setContentText(qv.toLongNotationString() + " / " + imam.getReciter().getName());
									mNotificationManager.notify(111, mBuilder.build());
								}
							}
							
							// Shows the pause icon, then blocks until the imam is no longer
							// paused, held or in prostration. If the imam dies while waiting, the
							// loop breaks before the playing icon is restored.
							if (imam.isPaused() || imam.isHeld() || imam.getStatus() == Imam.PROSTRATION) {
								mBuilder.setSmallIcon(R.drawable.recitation_pause_notification).setContentText(qv.toLongNotationString() + " / " + imam.getReciter().getName());
								mNotificationManager.notify(111, mBuilder.build());
								while (imam != null && imam.isAlive() && (imam.isPaused() || imam.isHeld() || imam.getStatus() == Imam.PROSTRATION)) 
									SystemClock.sleep(10);							
								if (imam == null || !imam.isAlive())
									break;
								mBuilder.setSmallIcon(R.drawable.recitation_notification).setContentText(qv.toLongNotationString() + " / " + imam.getReciter().getName());
								mNotificationManager.notify(111, mBuilder.build());
							}
						}
						
						// Sets the poll rate of the main loop to one check every 10 ms.
						SystemClock.sleep(10);
					}
					
					// Reached whenever the imam dies or is terminated, so the service never outlives
					// recitation; a later start, with its own imam, keeps it running.
					stopSelf(startId);
				}
			}).start();				
		}
		// START_NOT_STICKY: the system does not restart the service on its own after killing it.
		return Service.START_NOT_STICKY;
	}

	public IBinder onUnBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {				
		// imam is only set in onStartCommand behind the candidate check, so this guard also
		// decides whether noisyReceiver was registered.
		if (imam != null) {
			unregisterReceiver(noisyReceiver);
			imam.terminate();
			imam.terminate();
			imam = null;
		}
		
		lastVerse = null;
		// Clearing these leaves the watcher thread with its own copies, so only this instance's
		// later use of them is affected.
		mBuilder = null;
		mNotificationManager = null;		
		conMgr = null;
		super.onDestroy();
	}	
}
