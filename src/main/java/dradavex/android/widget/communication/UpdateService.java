package dradavex.android.widget.communication;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Timer;

import dradavex.android.widget.DradavexWidget;

/**
 * Runs one Timer per widget. taskList is static and holds only repeating tasks. The timers belong
 * to this service instance and are cancelled when it is destroyed.
 */
public class UpdateService extends Service {
	/**
	 * Repeating update tasks, keyed by widget id.
	 */
	private static HashMap<String, UpdateTask> taskList = new HashMap<String, UpdateTask>();

	private HashMap<String, Timer> timers = new HashMap<String, Timer>();

	@Override
	public void onCreate() {

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		for (Timer t : timers.values()) {
			t.cancel();
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		// With START_STICKY the system may restart the service with a null intent, which
		// handleCommand ignores.
		return START_STICKY;
	}

	/**
	 * Handle the given intent, and take the appropriate action depending on the
	 * command.
	 * 
	 * @param intent
	 *            Intent from onStart() or onStartCommand().
	 */
	private void handleCommand(Intent intent) {
		if (intent == null) {
			return;
		}
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return;
		}
		String command = intent.getExtras().getString("command_type");
		if (command == null) {
			return;
		}
		if (command.equals("schedule")) {
			int appWidgetId = extras.getInt("widget_id", -1);
			if (appWidgetId != -1) {
				int upTime = extras.getInt("update_period", -1);
				int metalId = extras.getInt("metal_id", -1);
				// This read has no default, so a missing metal_type comes back as 0.
				int metalType = extras.getInt("metal_type");
				int metalCurrency = extras.getInt("metal_currency", -1);
				int metalUnit = extras.getInt("metal_unit", -1);

				if (upTime != -1 && metalId != -1) {
					// An update_period of 0 means one refresh with no repetition.
					if (upTime == 0) {
						scheduleNewTask(appWidgetId, metalId, metalType, metalCurrency, metalUnit);
					} else {
						scheduleNewTask(upTime, appWidgetId, metalId, metalType, metalCurrency, metalUnit);
					}
				}
			}
		} else if (command.equals("cancel")) {
			int appWidgetId = extras.getInt("widget_id", -1);
			if (appWidgetId != -1) {
				cancelTask(appWidgetId);
				// The widget is gone, so its Timer thread is stopped as well.
				Timer timer = timers.remove("" + appWidgetId);
				if (timer != null) {
					timer.cancel();
				}
			}
		}
	}

	/**
	 * Schedule a single update for the given widget.
	 */
	private void scheduleNewTask(int appWidgetId, int metalId, int metalType, int metalCurrency, int metalUnit) {
		Context context = this;

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		// A fresh task is built each time because a TimerTask cannot be scheduled twice.
		UpdateTask task = new UpdateTask(context, appWidgetManager, appWidgetId, metalId, metalType, metalCurrency, metalUnit);
		// Any repeating task is cancelled first. This one-shot task is not added to taskList, so
		// processTasksThatNeedUpdate never sees it.
		cancelTask(appWidgetId);
		String name = "" + appWidgetId;
		Timer timer = timers.get(name);
		if (timer == null) {
			timer = new Timer();
			timers.put(name, timer);
		}
		// Runs after 100 ms on this widget's own Timer thread.
		timer.schedule(task, 100L);
	}
	
	/**
	 * Cancel this widget from further updates.
	 * 
	 * @param id Id of widget to cancel.
	 */
	public void cancelTask(int id) {
		//cancel tasks for this widget if those exist
		UpdateTask ut = taskList.get("" + id);
		if (ut != null) {
			// Only the task is cancelled. The widget's Timer stays in timers and is reused by the
			// next schedule.
			ut.cancel();
			taskList.remove("" + id);
		}
	}

	/**
	 * Schedule new UpdateTask to be started at intervals of upTime
	 * milliseconds. If task exists for given widget, cancel it,
	 * and place the new task, otherwise, just place the new task.
	 * 
	 * @param upTime Update period in milliseconds.
	 * @param appWidgetId Id of widget to schedule.
	 */
	public void scheduleNewTask(int upTime, int appWidgetId, int metalId, int metalType, int metalCurrency, int metalUnit) {
		Context context = this;

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		UpdateTask task = new UpdateTask(context, appWidgetManager, appWidgetId, metalId, metalType, metalCurrency, metalUnit);
		//cancel tasks for this widget if those exist
		cancelTask(appWidgetId);

		//place new task for scheduling updates
		taskList.put("" + appWidgetId, task);
		String name = "" + appWidgetId;
		Timer timer = timers.get(name);
		if (timer == null) {
			timer = new Timer();
			timers.put(name, timer);
		}
		// upTime must be positive here, because Timer rejects a period of zero or less.
		timer.schedule(task, 100L, upTime);
	}


	/**
	 * Static method used by DradavexWidget(s) to check if a single widget needs any
	 * updating. Iterate over all UpdateTask(s) in taskList and check if time
	 * has elapsed to re-up a task, if so, re-up the task.
	 * 
	 * @param context The context this is in.
	 */
	public static void processTasksThatNeedUpdate(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("dradavex.android.widget.DradavexWidgetProvider", Context.MODE_PRIVATE);
		// Loops over a copy so the map can change while the tasks are visited.
		Object[] tasks = taskList.values().toArray().clone();
		for (int i = 0; i < tasks.length; i++) {
			UpdateTask ut = (UpdateTask) tasks[i];
			if (ut != null) {
				if (ut.needsUpdate()) {
					// The preference holds an index into DradavexWidget.updateArray, not minutes. The
					// default index is 4.
					int uptime = sharedPreferences.getInt("pref_update" + ut.getAppWidgetId(), 4);
					// Minutes are converted to milliseconds: an entry of 15 gives 15 * 60 * 1000 =
					// 900000.
					uptime = DradavexWidget.updateArray[uptime] * 60 * 1000;
					DradavexWidget.startService(context, ut.getAppWidgetId(), ut.getMetalId(), uptime, ut.getMetalType(), ut.getMetalCurrency(), ut.getMetalUnit());
				}
			}
		}
	}

}
