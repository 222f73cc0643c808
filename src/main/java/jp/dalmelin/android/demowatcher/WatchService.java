/*
 * Keeps a chosen app in the foreground by running this service on a repeating alarm, relaunching
 * the app whenever another package holds the top task. Default shared preferences hold the
 * settings ("watch", "open", "method", "interval") and an "enabled" flag that schedule and
 * cancelSchedule write. Each PendingIntent carries the current settings as extras, and
 * onHandleIntent reads them from there rather than from preferences. cancelSchedule also kills the
 * watched app's processes.
 */
package jp.dalmelin.android.demowatcher;

import java.util.List;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

public class WatchService extends IntentService {
	static final String NAME = "DemoWatchService";

	public WatchService() {
		super(NAME);
	}

	public WatchService(String name) {
		super(name);
	}

	public final static int DEFAULT_INTERVAL = 30;
	public final static String DEFAULT_WATCH = "com.mxtech.videoplayer.pro";
	public final static String DEFAULT_OPEN = "file:///sdcard/test/test.mp4";

	/**
	 * Lookup-only mode returns the existing alarm PendingIntent or null, which schedule and
	 * cancelSchedule use to tell whether an alarm is active.
	 */
	public PendingIntent getPendingIntent(Context cxt) {
		return getPendingIntent(cxt, false);
	}

	/*
	 * getPendingIntent
	 * cxt Context
	 * createNew If true, the PendingIntent is created when missing;
	 * otherwise null is returned if none exists.
	 */
	public PendingIntent getPendingIntent(Context cxt, boolean createNew) {
		int flag;
		if (createNew) {
			flag = PendingIntent.FLAG_UPDATE_CURRENT;
		} else {
			flag = PendingIntent.FLAG_UPDATE_CURRENT
					| PendingIntent.FLAG_NO_CREATE;
		}
		// PendingIntent matching ignores extras, and request code 0 gives one slot, so a lookup
		// finds the scheduled intent whatever values the extras hold.
		Intent intent = new Intent(cxt, WatchService.class);
		intent.putExtra("open", getOpenTarget(cxt));
		intent.putExtra("watch", getWatchTarget(cxt));
		intent.putExtra("method", getLaunchMethod(cxt));
		return PendingIntent.getService(cxt, 0, intent, flag);
	}

	public SharedPreferences getPrefs(Context cxt) {
		return PreferenceManager.getDefaultSharedPreferences(cxt);
	}

	public String getWatchTarget(Context ctx) {
		return getPrefs(ctx).getString("watch", DEFAULT_WATCH);
	}

	public String getOpenTarget(Context ctx) {
		return getPrefs(ctx).getString("open", DEFAULT_OPEN);
	}

	public String getLaunchMethod(Context ctx) {
		return getPrefs(ctx).getString("method", "package");
	}

	public int getInterval(Context ctx) {
		return getPrefs(ctx).getInt("interval", DEFAULT_INTERVAL);
	}

	/*
	 * cancelSchedule Cancel the Alarm Scheduler.
	 */
	public boolean cancelSchedule(Context cxt) {
		// The "enabled" preference is cleared even when no alarm exists; true is returned only
		// when an alarm was found and cancelled.
		boolean ret = false;
		Editor peditor = getPrefs(cxt).edit();
		peditor.putBoolean("enabled", false);
		peditor.commit();
		PendingIntent pi = getPendingIntent(cxt);
		if (pi != null) {
			Log.d(this.getClass().getSimpleName(),
					"Disable watch schedule");
			AlarmManager am = (AlarmManager) cxt
					.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pi);
			// Cancelling the PendingIntent as well as the alarm makes later lookup-only calls
			// return null, so schedule can register a new alarm.
			pi.cancel();
			killWatchTarget(cxt);
			ret = true;
		}
		return ret;
	}

	/*
	 * schedule An new alarm schedule.
	 */
	public boolean schedule(Context cxt) {
		boolean ret = false;
		Editor peditor = getPrefs(cxt).edit();
		peditor.putBoolean("enabled", true);
		peditor.commit();
		// When an alarm already exists, it is kept with its original interval and false is
		// returned.
		if (getPendingIntent(cxt) == null) {
			AlarmManager am = (AlarmManager) cxt
					.getSystemService(Context.ALARM_SERVICE);
			// The first run is immediate, and the interval is in seconds: the default 30 becomes
			// 30000 ms. Being inexact, the system may shift the firings.
			am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis(),
					getInterval(cxt) * 1000,
					getPendingIntent(cxt, true));
			ret = true;
		}
		return ret;
	}

	/**
	 * The handler is created when the service is constructed on the main thread, so posted work
	 * runs there. onHandleIntent runs on a worker thread, where the toast is not shown directly.
	 */
	public Handler handler = new Handler();

	/*
	 * onHandleIntent (non-Javadoc)
	 * Alarm Scheduler will call this method.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(NAME, "Run watch handle!");
		// The screen is woken before the top-task check and any launch.
		forceWake();
		if (!checkTopActivity(intent.getStringExtra("watch"))) {
			try {
				if (intent.getStringExtra("method").equals("url")) {
					launchWithURL(intent);
				} else {
					launchWithPackage(intent);
				}
			} catch (Exception e) {
				Log.d(NAME, "Faild to Start: " + e.getMessage());
				handler.post(new Runnable() {
					public String message = "";

					// setMessage returns this so the message can be set in the same expression
					// that builds the Runnable handed to post.
					public Runnable setMessage(String msg) {
						message = msg;
						return this;
					}

					@Override
					public void run() {
						Toast.makeText(getApplicationContext(),
								"[DemoWatcher] Failed to start target!\n"
										+ message,
								Toast.LENGTH_LONG).show();
					}
				}.setMessage(e.getMessage()));
			}
		}
	}

	/**
	 * launchWithPackage
	 * Launch target with package name.
	 */
	protected void launchWithPackage(Intent intent) {
		String packageName = intent.getStringExtra("watch");
		// This is null when the package has no launch intent. setFlags then throws, and
		// onHandleIntent's catch reports the failure.
		Intent openintent = getPackageManager()
				.getLaunchIntentForPackage(packageName);
		openintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		Log.d(NAME, "Sending package " + packageName);
		startActivity(openintent);
	}

	/*
	 * launchWithURL
	 * Launch target with URL.
	 */
	protected void launchWithURL(Intent intent) {
		String url = intent.getStringExtra("open");
		Intent openintent = new Intent(Intent.ACTION_VIEW);
		openintent.setData(Uri.parse(url));
		openintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		Log.d(NAME, "Sending view intent with " + url);
		startActivity(openintent);
	}

	public void killWatchTarget(Context cxt) {
		ActivityManager am = (ActivityManager) cxt
				.getSystemService(ACTIVITY_SERVICE);
		String target = getWatchTarget(cxt);
		Log.d(NAME, "Killing " + target);
		// The background kill comes first. Then every running process whose name equals the
		// package name is killed by pid.
		am.killBackgroundProcesses(target);
		for (ActivityManager.RunningAppProcessInfo pi : am.getRunningAppProcesses()) {
			if (target.equals(pi.processName)) {
				Log.d(NAME, "Kill pid=" + pi.pid);
				android.os.Process.killProcess(pi.pid);
			}
		}
	}

	/*
	 * checkTopActivity
	 * Return true if the activity of given packageName runs on top.
	 * ret true: Already running on top, don't need launch.
	 * ret false: Not running activity on top. Launch the activity!
	 */
	public boolean checkTopActivity(String pkgName) {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Only the most recent task is fetched, and its top activity's package is compared with
		// the watch target.
		List<ActivityManager.RunningTaskInfo> rt = am.getRunningTasks(1);
		String currentActivity = rt.get(0).topActivity.getPackageName();
		Log.d(NAME, "Current top task: " + currentActivity);
		if (currentActivity.equals(pkgName)) {
			Log.d(NAME, pkgName + " is running on top.");
			return true;
		} else {
			Log.i(NAME, "Watch target '" + pkgName + "' is not top activitiy.");
			return false;
		}
	}

	/**
	 * forceWake
	 * Briefly acquire a wake lock to turn the screen on if it is off.
	 */
	public void forceWake() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (!pm.isScreenOn()) {
			Log.i(NAME, "Screen is off, forcing awake.");
			PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.ON_AFTER_RELEASE, NAME);
			// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and ON_AFTER_RELEASE keeps it
			// on for a while afterwards, so releasing at once still leaves the screen lit.
			wakelock.acquire();
			wakelock.release();
		}
	}
}
