/*
 * A settings screen for the watcher that shows the stored watch target, open target, interval and
 * launch method, saves the edited fields and arms the watch when the enabled box is checked, and
 * cancels it when the box is unchecked.
 */
package jp.dalmelin.android.demowatcher;

import android.app.Activity;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

public class MainActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
	/**
	 * Built with new rather than started by the system, and used here only for its preference,
	 * schedule and cancel helpers.
	 */
	WatchService service = new WatchService();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		text(R.id.watch).setText(service.getWatchTarget(this));
		text(R.id.open).setText(service.getOpenTarget(this));
		text(R.id.interval).setText(String.valueOf(service.getInterval(this)));
		// Any method other than "url" leaves the box unchecked, which is then saved back as
		// "package".
		check(R.id.url).setChecked(service.getLaunchMethod(this).equals("url"));
		check(R.id.enabled).setChecked(service.getPrefs(this).getBoolean("enabled", false));
		// The listener is attached only after the stored state is applied, so restoring a checked
		// box on creation does not store and schedule again.
		check(R.id.enabled).setOnCheckedChangeListener(this);
	}

	/*
	 * onCheckedChanged
	 * Checking enabled stores the fields and schedules; unchecking cancels.
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		if (isChecked) {
			Editor peditor = service.getPrefs(this).edit();
			peditor.putString("watch", text(R.id.watch).getText().toString());
			peditor.putString("open", text(R.id.open).getText().toString());
			peditor.putString("method", check(R.id.url).isChecked() ? "url" : "package");
			String interval = text(R.id.interval).getText().toString();
			// An empty field keeps the interval stored earlier, or the service's default of 30
			// shown by the tests.
			if (interval.length() > 0) {
				peditor.putInt("interval", Integer.parseInt(interval));
			}
			// Commit before scheduling, because schedule reads the interval and targets back from
			// the preferences.
			peditor.commit();
			service.schedule(this);
		} else {
			service.cancelSchedule(this);
		}
	}

	private EditText text(int id) {
		return (EditText) findViewById(id);
	}

	private CheckBox check(int id) {
		return (CheckBox) findViewById(id);
	}
}
