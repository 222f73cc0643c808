/*
 * Exercises the watcher's three stages against Robolectric shadows. Scheduling stores the enabled
 * flag and arms one wakeup alarm, and firing that alarm starts the service with the stored
 * targets. Cancelling clears the flag, the alarm and the pending intent, and kills the watched
 * package's processes. Each watch run wakes the screen and starts the target unless it is already
 * the top task, and a start that fails shows a toast instead.
 */
package jp.dalmelin.android.demowatcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PowerManager;

@RunWith(RobolectricTestRunner.class)
public class WatchServiceTest {
	Application app = RuntimeEnvironment.getApplication();
	WatchService watcher = new WatchService();

	/**
	 * The shadow is looked up again on each call, so it always reflects the alarm manager's
	 * current state.
	 */
	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void scheduleArmsOneAlarmThatStartsTheWatch() throws Exception {
		// Only the interval and method are stored, so the alarm intent must fall back to the
		// default watch and open targets.
		watcher.getPrefs(app).edit().putInt("interval", 45).putString("method", "url").commit();
		assertTrue(watcher.schedule(app));
		assertTrue(watcher.getPrefs(app).getBoolean("enabled", false));
		// A second schedule reports false and does not add a second alarm, as the count of one
		// below confirms.
		assertFalse(watcher.schedule(app));
		assertEquals(1, alarms().getScheduledAlarms().size());
		ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		// RTC_WAKEUP lets the alarm fire even while the device sleeps.
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(45000, alarm.getIntervalMs());

		// Firing the pending intent is how the alarm hands its extras to a fresh start of the
		// service.
		alarm.operation.send();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(WatchService.class.getName(), started.getComponent().getClassName());
		assertEquals(WatchService.DEFAULT_WATCH, started.getStringExtra("watch"));
		assertEquals(WatchService.DEFAULT_OPEN, started.getStringExtra("open"));
		assertEquals("url", started.getStringExtra("method"));
	}

	@Test
	public void cancelScheduleStopsTheAlarmAndKillsTheTarget() {
		// Cancelling with nothing scheduled reports false.
		assertFalse(watcher.cancelSchedule(app));
		watcher.schedule(app);
		PendingIntent pi = watcher.getPendingIntent(app);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// Two fake processes are registered so the test can show that only the one named after the
		// watch target is killed.
		shadowOf(am).setProcesses(Arrays.asList(
				new ActivityManager.RunningAppProcessInfo(WatchService.DEFAULT_WATCH, 4321, null),
				new ActivityManager.RunningAppProcessInfo("other", 4322, null)));

		assertTrue(watcher.cancelSchedule(app));
		assertFalse(watcher.getPrefs(app).getBoolean("enabled", true));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertTrue(shadowOf(pi).isCanceled());
		// The watch package is also passed to the background-process kill.
		assertEquals(WatchService.DEFAULT_WATCH, shadowOf(am).getBackgroundPackage());
		assertTrue(ShadowProcess.wasKilled(4321));
		assertFalse(ShadowProcess.wasKilled(4322));
	}

	/**
	 * Creates a real service, makes the given package the top task, and calls onHandleIntent
	 * directly, so no alarm is needed for the run.
	 */
	WatchService runWatch(String method, String top) {
		WatchService service = Robolectric.setupService(WatchService.class);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(top, top + ".Main");
		shadowOf((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		service.onHandleIntent(new Intent().putExtra("watch", "com.example.demo")
				.putExtra("open", "http://localhost/demo").putExtra("method", method));
		return service;
	}

	@Test
	public void watchRunWakesTheScreenAndStartsTheTargetUnlessOnTop() {
		ComponentName main = new ComponentName("com.example.demo", "com.example.demo.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registering a launcher activity for the package is what makes a package-mode start
		// resolvable.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		// The screen is turned off so the run has to take a wake lock.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);

		// With another app on top, the target's launcher activity is started, and NEW_TASK is
		// required because the start comes from a service.
		Intent started = shadowOf(runWatch("package", "com.android.launcher")).getNextStartedActivity();
		assertNotNull(ShadowPowerManager.getLatestWakeLock());
		assertEquals(main, started.getComponent());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// When the target is already the top task, nothing is started.
		assertNull(shadowOf(runWatch("package", "com.example.demo")).getNextStartedActivity());

		// In url mode the open target is opened as a VIEW intent instead.
		started = shadowOf(runWatch("url", "com.android.launcher")).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://localhost/demo", started.getDataString());
	}

	@Test
	public void failedStartShowsAToast() {
		// No launcher activity is registered in this test, so the package start cannot resolve.
		WatchService service = runWatch("package", "com.android.launcher");
		assertNull(shadowOf(service).getNextStartedActivity());
		// The toast only becomes visible after the main looper runs its pending work.
		shadowOf(Looper.getMainLooper()).idle();
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.startsWith("[DemoWatcher] Failed to start target!\n"));
		// The message is expected to include detail text that mentions setFlags after the fixed
		// header line.
		assertTrue(toast, toast.contains("setFlags"));
	}
}
