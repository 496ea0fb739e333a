/*
 * Shows a chosen metal or index in a home-screen widget and keeps its price refreshed by
 * scheduling per-widget update work. Each widget's settings live in one shared preferences file,
 * under keys made of a prefix plus the widget id. refreshAllWidgets reads those settings, migrates
 * old entries, draws a loading view and passes a "schedule" intent either to the job service (API
 * 26 and up) or to the plain service. Broadcasts that carry the update extra skip normal provider
 * handling and enqueue one job. Deleting a widget cancels its schedule and removes its keys.
 */
package dradavex.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.RemoteViews;

import dradavex.android.widget.communication.UpdateJobIntentService;
import dradavex.android.widget.communication.UpdateService;
import dradavex.android.widget.data.DataStorage;
import dradavex.android.widget.tools.Constants;
import dradavex.android.widget.tools.Locales;

public class DradavexWidget extends AppWidgetProvider {

	/**
	 * These extras are set by getCallingPendingIntent. onReceive only checks that EXTRA_UPDATE is
	 * present, and reads the widget id from EXTRA_WIDGET_ID.
	 */
	private static final String EXTRA_WIDGET_ID = "EXTRA_WIDGET_ID";
	private static final String EXTRA_UPDATE = "EXTRA_UPDATE";
	/**
	 * Per-widget keys append the widget id to the prefixes below; for example, PREF_METAL for
	 * widget 7 is stored as "pref_metal7".
	 */
	public static final String PREFS_NAME = "dradavex.android.widget.DradavexWidgetProvider";
	public static final String PREF_STATE = "pref_state";
	public static final String PREF_METAL = "pref_metal";
	public static final String PREF_UPDATE = "pref_update";
	public static final String PREF_VALUE_DISPLAY = "value_display";
	public static final String PREF_CHANGE_DISPLAY = "change_display";
	public static final String PREF_TIME_ZONE = "time_zone";
	public static final String PREF_UNIT = "unit_measure";
	public static final String PREF_CURRENCY = "currency";
	public static final String PREF_METAL_TYPE = "metal_type";
	/**
	 * Update periods in minutes, indexed by the stored PREF_UPDATE value. The default index 4
	 * gives 10 minutes, which callers turn into 10 * 60 * 1000 = 600000 ms. Index 0 gives a period
	 * of 0.
	 */
	public static final int[] updateArray = {0, 1, 2, 5, 10, 30, 60};

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts with this extra return before reaching the superclass, so they never trigger
		// onUpdate.
		if(intent.hasExtra(EXTRA_UPDATE)){
			int widgetId = intent.getIntExtra(EXTRA_WIDGET_ID, -1);
			// -1 is the getIntExtra default and means no widget id was supplied, so the broadcast
			// is dropped.
			if(widgetId != -1){
				SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				// These defaults must match the ones in refreshAllWidgets, so both paths schedule
				// the same job for a widget, with the period in milliseconds.
				Intent work = getAddTaskIntent(context,
						widgetId, 
						settings.getInt(PREF_METAL+widgetId, -1),
						updateArray[settings.getInt(PREF_UPDATE+widgetId, 4)] * 60 * 1000,
						settings.getInt(PREF_METAL_TYPE+widgetId, Constants.TYPE_PRECIOUS_METALS),
						settings.getInt(PREF_CURRENCY+widgetId, -1),
						settings.getInt(PREF_UNIT+widgetId, -1),
						UpdateJobIntentService.class);
				// Queues a single run only. Unlike startService, no repeating alarm is set here,
				// and the job service is used whatever the SDK level.
				UpdateJobIntentService.Companion.enqueueWork(context, work);
			}
			return;
		}
		// Any other broadcast goes to AppWidgetProvider, which dispatches it to onUpdate,
		// onDeleted or onDisabled.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		Locales.getInstance().changeLocale(context);
		refreshAllWidgets(context, appWidgetIds);
	}

	/**
	 * Builds a broadcast back to this provider that carries the update extra. Intent extras do not
	 * count toward PendingIntent equality, so using the widget id as the request code gives each
	 * widget its own PendingIntent instead of all widgets sharing one.
	 */
	public static PendingIntent getCallingPendingIntent(Context context, int appWidgetId) 
	{
		Intent intent = new Intent(context, DradavexWidget.class); 
		intent.putExtra(EXTRA_WIDGET_ID, appWidgetId);
		intent.putExtra(EXTRA_UPDATE, appWidgetId);
		return PendingIntent.getBroadcast(context, appWidgetId, intent, 0);
	}

	/**
	 * Passing null refreshes every widget of this provider. A widget with no stored metal (-1) is
	 * skipped, so widgets that have not been configured are left untouched.
	 */
	public static void refreshAllWidgets(Context context, int[] appWidgetIds){

		Locales.getInstance().changeLocale(context);

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName componentName = new ComponentName(context, DradavexWidget.class);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int[] appWidgetIdsToWorkWith = appWidgetIds == null ? allWidgetIds : appWidgetIds;

		for (int widgetId : appWidgetIdsToWorkWith) {

			// migrate widgets stored in the old preference format
			handleOldWidget(context, widgetId);

			int pref_metal = settings.getInt(PREF_METAL + widgetId, -1);
			// Index 4 in updateArray, which is 10 minutes.
			int pref_update = settings.getInt(PREF_UPDATE + widgetId, 4);

			int pref_metal_type = settings.getInt(PREF_METAL_TYPE + widgetId, Constants.TYPE_PRECIOUS_METALS);
			int pref_currency = settings.getInt(PREF_CURRENCY + widgetId, -1);
			int pref_unit = settings.getInt(PREF_UNIT + widgetId, -1);

			if(pref_metal != -1){
				createAppWidget(context, appWidgetManager, 
						widgetId, pref_metal, pref_update,
						pref_metal_type, pref_currency, pref_unit);
			}
		}
	}

	/**
	 * An old-format widget has a metal but no metal type. It is migrated only if its "ADDED_"
	 * flag, keyed by the code at index pref_metal in PRECIOUS_METALS_CODES, is true. The flag is
	 * replaced by a "NEW_ADDED_" entry that maps the storage key to the widget id, and the widget
	 * gets currency 0, unit 0 and the precious-metals type. Once the type is set, later calls do
	 * nothing.
	 */
	private static void handleOldWidget(Context context, int appWidgetId) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int pref_metal = settings.getInt(PREF_METAL + appWidgetId, -1);
		int pref_metal_type = settings.getInt(PREF_METAL_TYPE + appWidgetId, -1);
		if (pref_metal != -1 && pref_metal_type == -1)
			if (settings.getBoolean("ADDED_" + Constants.PRECIOUS_METALS_CODES[pref_metal], false)){
				SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
				editor.remove("ADDED_" + Constants.PRECIOUS_METALS_CODES[pref_metal]);
				editor.putInt( "NEW_ADDED_" +
						DataStorage.getStorageKey(Constants.TYPE_PRECIOUS_METALS, pref_metal,0,0), appWidgetId);
				editor.putInt(PREF_CURRENCY + appWidgetId, 0);
				editor.putInt(PREF_UNIT + appWidgetId, 0);
				editor.putInt(PREF_METAL_TYPE + appWidgetId, Constants.TYPE_PRECIOUS_METALS);
				editor.apply();
			}
	}

	/**
	 * For each removed widget, cancels its schedule (an alarm on API 26 and up, otherwise a cancel
	 * command to UpdateService), then erases its stored settings.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds){

		for (int appWidgetId : appWidgetIds) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				UpdateJobIntentService.Companion.setServiceAlarm(context, false, appWidgetId);
			} else {
				startService(context, getCancelTaskIntent(context, appWidgetId));
			}

			deleteStoredData(context, appWidgetId);
		}
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * The metal, type, unit and currency are read before anything is removed because the
	 * "NEW_ADDED_" key is built from them. Missing values default to 0 for the metal and -1 for
	 * the others.
	 */
	private void deleteStoredData(Context context, int appWidgetId) 
	{
		int pref_metal = 
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
				.getInt(PREF_METAL + appWidgetId, 0);

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int pref_metal_type = settings.getInt(PREF_METAL_TYPE + appWidgetId, -1);
		int pref_metal_unit = settings.getInt(PREF_UNIT + appWidgetId, -1);
		int pref_metal_currency = settings.getInt(PREF_CURRENCY + appWidgetId, -1);

		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.remove(PREF_STATE + appWidgetId);
		editor.remove(PREF_METAL + appWidgetId);
		editor.remove(PREF_UPDATE + appWidgetId);
		editor.remove(PREF_VALUE_DISPLAY + appWidgetId);
		editor.remove(PREF_CHANGE_DISPLAY + appWidgetId);
		editor.remove(PREF_TIME_ZONE + appWidgetId);

		editor.remove(PREF_METAL_TYPE + appWidgetId);
		editor.remove(PREF_CURRENCY + appWidgetId);
		editor.remove(PREF_UNIT + appWidgetId);

		editor.remove("NEW_ADDED_" +
				DataStorage.getStorageKey(pref_metal_type, pref_metal, pref_metal_unit, pref_metal_currency));

		editor.apply();
	}

	/**
	 * Called when the last widget of this provider is removed; it stops UpdateService.
	 */
	@Override
	public void onDisabled(Context context) {
		stopService(context);
		super.onDisabled(context);
	}

	public static void startService(Context context, Intent intent){
		context.startService(intent);
	}

	/**
	 * period is in milliseconds. On API 26 and up this queues an immediate job and sets a
	 * repeating alarm with that period. Below that, the schedule command goes to UpdateService,
	 * which takes over the timing.
	 */
	public static void startService(Context context,
			int appWidgetId,
			int pref_metal,
			int period, int metal_type, int metal_currency, int metal_unit) 
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Intent work = getAddTaskIntent(context, appWidgetId, pref_metal, period, metal_type, metal_currency, metal_unit,
					UpdateJobIntentService.class);
			UpdateJobIntentService.Companion.enqueueWork(context, work);
			UpdateJobIntentService.Companion.setServiceAlarm(context, true, appWidgetId, period);
		} else {
			context.startService(getAddTaskIntent(context, appWidgetId, pref_metal, period, metal_type, metal_currency, metal_unit,
					UpdateService.class));
		}
	}

	public void stopService(Context context) 
	{
		context.stopService(new Intent(context, UpdateService.class));
	}
	/**
	 * Builds the "schedule" command with every setting as an extra. The caller chooses the target
	 * class, so the same extras serve both the service and the job service.
	 */
	public static Intent getAddTaskIntent(Context context,
	                                      int appWidgetId, int metal_id,
	                                      int update_period, int metal_type,
	                                      int metal_currency, int metal_unit, Class serviceOrWorkClass){
		final Intent intent = new Intent(context, serviceOrWorkClass);
		intent.putExtra("command_type", "schedule");
		intent.putExtra("widget_id", appWidgetId);
		intent.putExtra("update_period", update_period);
		intent.putExtra("metal_id", metal_id);
		intent.putExtra("metal_type", metal_type);
		intent.putExtra("metal_currency", metal_currency);
		intent.putExtra("metal_unit", metal_unit);
		return intent;
	}
	/**
	 * The cancel command carries only the widget id and always targets UpdateService.
	 */
	public static Intent getCancelTaskIntent(Context context, int appWidgetId){
		final Intent intent = new Intent(context, UpdateService.class);
		intent.putExtra("command_type", "cancel");
		intent.putExtra("widget_id", appWidgetId);
		return intent;
	}

	/**
	 * Marks the widget active and picks the label array by type; any type that is neither precious
	 * nor base falls back to the oil indices. It shows the label with a loading text, wires the
	 * tap to ActionsActivity, pushes the view, then starts updates. pref_metal must be a valid
	 * index into the chosen array.
	 */
	private static void createAppWidget(
			Context context, AppWidgetManager appWidgetManager, int appWidgetId, int pref_metal, int pref_update, int metal_type, int metal_currency, int metal_unit)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(PREF_STATE + appWidgetId, true);
		editor.apply();

		Locales.getInstance().changeLocale(context);

		String[] metals;

		if (metal_type == Constants.TYPE_PRECIOUS_METALS)
			metals = context.getResources().getStringArray(R.array.metals_array);
		else if(metal_type == Constants.TYPE_BASE_METALS)
			metals = context.getResources().getStringArray(R.array.base_metals_array);
		else
			metals = context.getResources().getStringArray(R.array.oil_indices_array);

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.main_clean);
		views.setTextViewText(R.id.metalTextView, metals[pref_metal]);
		views.setTextViewText(R.id.change_label, context.getText(R.string.loading));

		views.setOnClickPendingIntent(R.id.click_catcher,
				getClickPendingIntent(context, appWidgetId));

		appWidgetManager.updateAppWidget(appWidgetId, views);

		// Converts the stored index to milliseconds; for example, pref_update 2 gives 2 minutes,
		// or 120000 ms.
		startService(context, appWidgetId, pref_metal, updateArray[pref_update] * 60 * 1000, metal_type, metal_currency, metal_unit);
	}

	/**
	 * Opens ActionsActivity for the tapped widget. FLAG_ACTIVITY_NEW_TASK is needed because the
	 * launch comes from the widget host, not from an activity. The widget id as request code keeps
	 * one PendingIntent per widget.
	 */
	public static PendingIntent getClickPendingIntent(Context context, int appWidgetId) 
	{
		Intent intent = new Intent(context, ActionsActivity.class);
		intent.putExtra("widget_id", appWidgetId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return PendingIntent.getActivity(context, appWidgetId, intent, 0);
	}
}
