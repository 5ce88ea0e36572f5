package net.telrozo.star;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;

import java.util.GregorianCalendar;

/**
 * Dialog that lets the user shift the displayed date. It changes only deltaTime, an offset in days
 * added to the base time passed in by the caller.
 */
public class DateActivity extends Activity {
	private double nowTime, pauseTime, deltaTime;
	private boolean timePause;
	private int lastYear, lastMonth, lastDay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// full screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);


		// Set up the user interface
		setContentView(R.layout.activity_date);

		getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

		// get parameters passed from the main activity
		Intent i = getIntent();
		// The base times and the offset are summed before being passed to the native calls, so all
		// three share the same day unit.
		nowTime = i.getDoubleExtra("nowTime", 2.451514250011573E06);
		pauseTime = i.getDoubleExtra("pauseTime", 2.451514250011573E06);
		deltaTime = i.getDoubleExtra("deltaTime", 0);
		timePause = i.getBooleanExtra("timePause", false);

		// set the current time to the date picker
		String timeString;
		if (timePause == true)
			timeString = StarGLSurfaceView.nativeGetPrintableDate(pauseTime + deltaTime);
		else
			timeString = StarGLSurfaceView.nativeGetPrintableDate(nowTime + deltaTime);

		// The printable date is read as month/day/year. For example, "3/15/2020" gives year 2020,
		// month 2 and day 15. The month is made 0-based because DatePicker and GregorianCalendar
		// count months from 0.
		String[] timeStringSplit = timeString.split("/");
		lastYear = Integer.parseInt(timeStringSplit[2]);
		lastMonth = Integer.parseInt(timeStringSplit[0])-1;
		lastDay = Integer.parseInt(timeStringSplit[1]);

		DatePicker datePicker = (DatePicker)findViewById(R.id.datePicker);
		datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		datePicker.init(lastYear, lastMonth, lastDay, new OnDateChangedListener() {

			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

				// The step is measured from the previously shown date, not the first one, so each
				// change adds only its own difference. The last* fields must be updated
				// afterwards. One day forward adds 86400000 / 3600000 / 24 = 1.0, rounded to whole
				// days because a daylight saving change makes a local day 23 or 25 hours long.
				GregorianCalendar lastDate = new GregorianCalendar(lastYear, lastMonth, lastDay);
				GregorianCalendar thisDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
				long milliseconds = thisDate.getTimeInMillis() - lastDate.getTimeInMillis();
				deltaTime += Math.round(milliseconds / 3600000.0 / 24.0);
				lastYear = year;
				lastMonth = monthOfYear;
				lastDay = dayOfMonth;

				// broadcast the time change event
				Intent intent = new Intent("net.telrozo.star.broadcast.action.timechange");
				intent.putExtra("deltaTime", deltaTime);
				sendBroadcast(intent);

				// The same pause rule as when the picker was filled decides which base time the
				// offset applies to.
				if (timePause == true)
					StarGLSurfaceView.nativeSetJDay(pauseTime + deltaTime);
				else
					StarGLSurfaceView.nativeSetJDay(nowTime + deltaTime);

			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		finish();
	}

}
