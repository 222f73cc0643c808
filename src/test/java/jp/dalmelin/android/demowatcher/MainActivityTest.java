/*
 * Drives the screen under Robolectric. It checks the default field values, then edits the fields
 * and checks the enabled box. That should arm a repeating alarm whose intent carries the edited
 * values, and unchecking should remove the alarm and store the disabled flag.
 */
package jp.dalmelin.android.demowatcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void screenShowsDefaultsAndTurnsWatchingOnAndOff() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		EditText watch = activity.findViewById(R.id.watch);
		EditText interval = activity.findViewById(R.id.interval);
		CheckBox url = activity.findViewById(R.id.url);
		CheckBox enabled = activity.findViewById(R.id.enabled);
		assertEquals(WatchService.DEFAULT_WATCH, watch.getText().toString());
		assertEquals(WatchService.DEFAULT_OPEN, ((EditText) activity.findViewById(R.id.open)).getText().toString());
		// The default interval is 30 and is shown as plain text.
		assertEquals("30", interval.getText().toString());
		assertFalse(url.isChecked());
		assertFalse(enabled.isChecked());

		watch.setText("com.example.demo");
		interval.setText("45");
		url.setChecked(true);
		// The listener runs at once, so the alarm already exists on the next line.
		enabled.setChecked(true);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The entered 45 is in seconds and becomes an alarm interval of 45 × 1000 = 45000 ms.
		assertEquals(45000, alarm.getIntervalMs());
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("com.example.demo", fired.getStringExtra("watch"));
		// The open field was never edited, so its default is what gets stored and carried.
		assertEquals(WatchService.DEFAULT_OPEN, fired.getStringExtra("open"));
		assertEquals("url", fired.getStringExtra("method"));

		enabled.setChecked(false);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		// Reads the flag through a fresh helper instance, which shows the flag lives in shared
		// preferences and not in the activity's own instance.
		assertFalse(new WatchService().getPrefs(activity).getBoolean("enabled", true));
	}
}
