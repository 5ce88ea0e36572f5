/*
 * Shows the simulated clock on a 24-hour TimePicker and turns each pick into an offset in days,
 * deltaTime. Every change sets the native day via nativeSetJDay and broadcasts a timechange action
 * carrying the offset. The base time comes from the launching Intent: pauseTime when paused,
 * otherwise nowTime. The last picked hour and minute are kept so each change adds only the
 * difference.
 */
package net.telrozo.star;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.TimePicker;

/**
 * 时间显示以及选择功能模块
 * 采用TimePicker进行时间选择
 *
 */
public class TimeActivity extends Activity 
{
	private int lastHour,lastMinute,lastSecond;
	private long nowTimeTick;
	private double deltaTime;
	private double nowTime,pauseTime;
	private boolean timePause;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//去掉顶部状态栏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_time);
		getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// 获得Intent
		Intent intentShow = getIntent();
		// 从Intent中获取信息,则实现交互
		nowTime = intentShow.getDoubleExtra("nowTime", 2451514.250011573);
		pauseTime = intentShow.getDoubleExtra("pauseTime", 2451514.250011573);
		deltaTime = intentShow.getDoubleExtra("deltaTime", 0);
		timePause = intentShow.getBooleanExtra("timePause", false);
		String[] theTimeStringList;
		if (timePause)
		{
			// The printable time must split on colons into hour, minute and second; fewer than
			// three parts or non-numeric text throws here.
			theTimeStringList = StarGLSurfaceView.nativeGetPrintableTime(pauseTime + deltaTime).split(":");
		}
		else
		{
			theTimeStringList = StarGLSurfaceView.nativeGetPrintableTime(nowTime + deltaTime).split(":");
		}
		
		lastHour = Integer.parseInt(theTimeStringList[0]);
		lastMinute = Integer.parseInt(theTimeStringList[1]);
		lastSecond = Integer.parseInt(theTimeStringList[2]);
		// Marks when the picker opened so the running clock's progress can be subtracted later.
		nowTimeTick = SystemClock.elapsedRealtime();
		TimePicker theTimePicker = (TimePicker) findViewById(R.id.timePicker);
		theTimePicker.setIs24HourView(true);
		// 阻止子控件获取焦点，避免弹出软键盘
        theTimePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		theTimePicker.setHour(lastHour);
		theTimePicker.setMinute(lastMinute);
		theTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay,int minute) {
				// Wraps the hour step into [-12, 12] so crossing midnight counts as one hour: 23
				// to 0 gives -23, corrected to +1.
				int deltaHour = hourOfDay - lastHour;
				int deltaMinute = minute - lastMinute;
				if (deltaHour < -12)
				{
					deltaHour = deltaHour + 24;
				}
				if (deltaHour > 12)
				{
					deltaHour = deltaHour - 24;
				}
				deltaTime = deltaTime + (double)deltaHour/24;
				deltaTime = deltaTime + (double)deltaMinute/60/24;
				lastHour = hourOfDay;
				lastMinute = minute;
				double elapsedSeconds = ((double)(SystemClock.elapsedRealtime() - nowTimeTick))/1000;
				// 打开窗口以来走过的分钟数
				int elapsedMinutes = (int)((lastSecond + elapsedSeconds)/60);
				// 使用Intent传递消息
           		Intent intentTimeChange = new Intent("net.telrozo.star.broadcast.action.timechange");
           		if (timePause)
           		{
           			// Paused time does not advance, so no elapsed correction is applied.
           			intentTimeChange.putExtra("deltaTime", deltaTime);
               		StarGLSurfaceView.nativeSetJDay(pauseTime + deltaTime);
           		}
           		else
           		{
           			intentTimeChange.putExtra("deltaTime", deltaTime-elapsedMinutes/60.0/24);
               		StarGLSurfaceView.nativeSetJDay(nowTime + deltaTime-elapsedMinutes/60.0/24);
           		}
           		// 传递消息
           		sendBroadcast(intentTimeChange);
			}
		});
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Finishing on stop closes the picker whenever it leaves the screen, so the next opening
		// reads a fresh Intent.
		finish();
	}
}
