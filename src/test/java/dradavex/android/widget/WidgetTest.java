/*
 * Tests the widget provider, the configure screen and UpdateService under the host simulation of
 * AppTestCase and HostShadows. Widgets are bound or placed with ShadowAppWidgetManager, and
 * settings go in through SettingsActivity.setPreferences or the configure tabs. Updates run
 * through runScheduledUpdate or the service. Results are read from preferences, the rendered
 * widget view, pending jobs and scheduled alarms. Prices come from the stub server, so the
 * expected bid and ask strings are its fixed values. Two helpers read static fields by reflection:
 * the next widget id the shadow will assign, and UpdateService's task map.
 */
package dradavex.android.widget;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import dradavex.android.widget.communication.ServerClient;
import dradavex.android.widget.communication.UpdateService;
import dradavex.android.widget.communication.UpdateTask;
import dradavex.android.widget.config.ConfigData;
import dradavex.android.widget.tools.Constants;
import dradavex.android.widget.tools.Locales;

import static dradavex.android.widget.DradavexWidget.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Placing, updating and removing widgets: jobs 3, 4, 5 and 12 and the rules they rest on. */
public class WidgetTest extends AppTestCase {

	@Test
	public void configureStoresSettingsShowsPlaceholderAndStartsUpdates() throws Exception {
		acceptTerms();
		int id = bindWidget(1);
		SettingsTabsActivity tabs = openConfigure(context, id, false);
		Activity tab = tabs.getCurrentActivity();
		// The idle lets the tab finish setting up its spinner before a selection is made.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		((Spinner) tab.findViewById(R.id.MetalSpinner)).setSelection(1);
		// Selecting item 1 updates the preview to the stub's silver bid before OK is pressed.
		waitUntil(() -> text(tab.getWindow().getDecorView(), R.id.bidTextView).equals("30.85"));
		assertEquals("30.85", text(tab.getWindow().getDecorView(), R.id.bidTextView));

		tab.findViewById(R.id.OKButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf((Activity) tabs).getResultCode());
		assertEquals(id, shadowOf((Activity) tabs).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals(1, widgetPrefs().getInt(PREF_METAL + id, -1));
		assertEquals(341, widgetPrefs().getInt(PREF_METAL_TYPE + id, -1));
		assertEquals(4, widgetPrefs().getInt(PREF_UPDATE + id, -1));
		// The NEW_ADDED key names the metal, unit and currency, and its value is the widget that
		// owns the combination.
		assertEquals(id, widgetPrefs().getInt("NEW_ADDED_AG_ounce_USD", -1));
		assertEquals("Silver | Loading… | ", shown(widgetView(id)));
		assertEquals(1, context.getSystemService(JobScheduler.class).getAllPendingJobs().size());
		// Update choice 4, stored above, gives a 600000 ms alarm interval.
		assertEquals(600000, alarms().peekNextScheduledAlarm().interval);
	}

	@Test
	public void providerSchedulesAndAlarmUpdatesWidget() throws Exception {
		// Metal 0, currency index 4 and unit index 1, which the stub prices at 78.39 per gram.
		int id = placeWidget(0, 4, 1);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(600000, alarm.interval);
		JobScheduler jobs = context.getSystemService(JobScheduler.class);
		// Clearing the jobs first shows that the job pending afterwards was scheduled by the alarm
		// itself, not left over from placing the widget.
		jobs.cancelAll();
		alarms().fireAlarm(alarm);
		ShadowLooper.idleMainLooper();
		assertEquals(1, jobs.getAllPendingJobs().size());

		runScheduledUpdate(id);
		waitUntil(() -> !text(widgetView(id), R.id.dateTextView).isEmpty());
		View w = widgetView(id);
		assertEquals("78.39", text(w, R.id.bidTextView));
		assertEquals("gram", text(w, R.id.unitLabel));
		// An hour of one or two digits and two-digit minutes, followed by anything.
		assertTrue(text(w, R.id.timeTextView).matches("\\d{1,2}:\\d{2}.*"));
		// The change colour and background for a rise on the default layout; the Chinese test
		// below expects the other colour and background for the same rise.
		assertEquals(0xff045E04, ((TextView) w.findViewById(R.id.changeTextView)).getCurrentTextColor());
		assertEquals(R.drawable.bg1_dradavex_android_widget, shadowOf(w.getBackground()).getCreatedFromResId());
	}

	@Test
	public void removingWidgetCancelsAlarmAndDeletesSettings() {
		int id = placeWidget(0, 0, 0);
		assertNotNull(alarms().peekNextScheduledAlarm());
		ComponentName provider = new ComponentName(context, DradavexWidget.class);
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		ShadowLooper.idleMainLooper();
		assertNull(alarms().peekNextScheduledAlarm());
		assertFalse(widgetPrefs().contains(PREF_METAL + id));
		assertFalse(widgetPrefs().contains(PREF_METAL_TYPE + id));
		// Deletion frees the gold, ounce and USD combination key as well as the settings stored
		// under the widget's id.
		assertFalse(widgetPrefs().contains("NEW_ADDED_AU_ounce_USD"));

		// ACTION_APPWIDGET_DISABLED is sent when the provider's last widget goes; here it stops
		// UpdateService.
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
		ShadowLooper.idleMainLooper();
		assertEquals(UpdateService.class.getName(),
				shadowOf((Application) context).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void screenEventsDeferAndRunUpdatesAndLanguageChangeRedraws() throws Exception {
		int id = bindWidget(7);
		SettingsActivity.setPreferences(context, id, 0, -1, 4, 2, 2, 0, 341, 0, 0, false);
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class,
				getAddTaskIntent(context, id, 0, 600000, 341, 0, 0, UpdateService.class)).create().startCommand(0, 1);
		service.destroy();
		UpdateTask task = taskList().get("" + id);
		task.run();
		// With the screen off, running the task only marks it as needing an update.
		assertTrue(task.needsUpdate());
		JobScheduler jobs = context.getSystemService(JobScheduler.class);
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ShadowLooper.idleMainLooper();
		// At the default SDK, turning the screen on schedules no job; under SDK 26 the same
		// broadcast leaves one job pending.
		assertTrue(jobs.getAllPendingJobs().isEmpty());

		onSdk(26, () -> {
			context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
			ShadowLooper.idleMainLooper();
		});
		assertEquals(1, jobs.getAllPendingJobs().size());
		assertEquals(600000, alarms().peekNextScheduledAlarm().interval);

		Locale old = Locale.getDefault();
		Locales.oldDefault = old;
		Locale.setDefault(Locale.FRANCE);
		try {
			// A configuration-change broadcast redraws the widget in the new default locale; once
			// the default is restored, a second broadcast brings back English.
			context.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
			ShadowLooper.idleMainLooper();
			assertEquals("Or", text(widgetView(id), R.id.metalTextView));
			assertEquals("Chargement…", text(widgetView(id), R.id.change_label));
		} finally {
			// Restoring the JVM default in finally keeps later tests from running in French.
			Locale.setDefault(old);
		}
		context.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		ShadowLooper.idleMainLooper();
		assertEquals("Gold", text(widgetView(id), R.id.metalTextView));
	}

	@Test
	public void offlineOrUnreachableShowsCachedValuesWithNoConnection() throws Exception {
		int id = placeWidget(0, 0, 0);
		ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		runScheduledUpdate(id);
		View w = widgetView(id);
		// With nothing fetched yet and no network, the widget shows no connection and hides its
		// flag and unit.
		assertEquals("Gold | No connection | ", shown(w));
		assertEquals(View.INVISIBLE, w.findViewById(R.id.flagImage).getVisibility());
		assertEquals(View.INVISIBLE, w.findViewById(R.id.unitLabel).getVisibility());

		// Pass 0 drops the network and pass 1 points the data URL at a closed port. Each pass
		// first fetches good values, then expects them kept beside the no-connection label, with
		// the change cleared and the unit visible.
		for (int run = 0; run < 2; run++) {
			shadowOf(cm).setActiveNetworkInfo(online);
			System.setProperty(ServerClient.DATA_URL_PROPERTY, server.url());
			runScheduledUpdate(id);
			waitUntil(() -> text(widgetView(id), R.id.change_label).equals("Change"));
			assertEquals("2,650.10", text(widgetView(id), R.id.bidTextView));
			if (run == 0) {
				shadowOf(cm).setActiveNetworkInfo(null);
			} else {
				System.setProperty(ServerClient.DATA_URL_PROPERTY, "http://" + closedPort() + "/");
			}
			try {
				runScheduledUpdate(id);
				waitUntil(() -> text(widgetView(id), R.id.change_label).equals("No connection"));
			} finally {
				// The URL is restored in finally, so a failed wait does not leave it pointing at
				// the closed port.
				System.setProperty(ServerClient.DATA_URL_PROPERTY, server.url());
			}
			w = widgetView(id);
			assertEquals("No connection", text(w, R.id.change_label));
			assertEquals("2,650.10", text(w, R.id.bidTextView));
			assertEquals("2,651.10", text(w, R.id.askTextView));
			assertEquals("", text(w, R.id.changeTextView));
			assertEquals(View.VISIBLE, w.findViewById(R.id.unitLabel).getVisibility());
		}
	}

	@Test
	public void riseIsRedOnTheDownLayoutInChinese() throws Exception {
		// The saved Simplified Chinese locale gives the other layout: bg2 and the other colour for
		// the same +12.30 rise.
		Locales.getInstance().saveSelectedLocaleCode(context, Locales.SIMPL_CHINESE_CODE);
		int id = placeWidget(0, 0, 0);
		runScheduledUpdate(id);
		waitUntil(() -> !text(widgetView(id), R.id.dateTextView).isEmpty());
		View w = widgetView(id);
		assertEquals("+12.30", text(w, R.id.changeTextView));
		assertEquals(0xffA30C28, ((TextView) w.findViewById(R.id.changeTextView)).getCurrentTextColor());
		assertEquals(R.drawable.bg2_dradavex_android_widget, shadowOf(w.getBackground()).getCreatedFromResId());
	}

	@Test
	public void mandatoryUpdateShowsUpdateRequired() throws Exception {
		// Type 2 is a mandatory update; after it, the widget's status line reads Update required.
		serveConfig("[refresh rate]\n3600\n[update]\n2,https://store.example/x,3.0\n");
		ConfigData.getInstance(context).getConfigFetcher().updateConfigDataIfNecessary(context);
		// The fetch ends after the call returns, so the test waits until the stored type changes.
		waitUntil(() -> ConfigData.getInstance(context).getUpdateData().getUpdateType() == 2);
		int id = placeWidget(0, 0, 0);
		runScheduledUpdate(id);
		assertEquals("Gold | Update required | ", shown(widgetView(id)));
	}

	@Test
	public void oldFormatWidgetIsMigrated() {
		// Reads the id the shadow will assign next, so preferences can be written for it before
		// createWidget calls the provider.
		int id = ReflectionHelpers.getStaticField(ShadowAppWidgetManager.class, "nextWidgetId");
		// Only the metal and the old ADDED_ flag are stored; the provider is expected to fill in
		// type, currency and unit, write the NEW_ADDED key and remove the old flag.
		widgetPrefs().edit().putInt(PREF_METAL + id, 0).putBoolean("ADDED_" + Constants.PRECIOUS_METALS_CODES[0], true).commit();
		shadowOf(AppWidgetManager.getInstance(context)).createWidget(DradavexWidget.class, R.layout.main_clean);
		assertEquals(341, widgetPrefs().getInt(PREF_METAL_TYPE + id, -1));
		assertEquals(0, widgetPrefs().getInt(PREF_CURRENCY + id, -1));
		assertEquals(0, widgetPrefs().getInt(PREF_UNIT + id, -1));
		assertEquals(id, widgetPrefs().getInt("NEW_ADDED_AU_ounce_USD", -1));
		assertFalse(widgetPrefs().contains("ADDED_AU"));
		assertEquals("Loading…", text(widgetView(id), R.id.change_label));
	}

	@Test
	public void updateServiceRefreshesOnceRepeatsAndCancels() throws Exception {
		// Update choice 0 with interval 0 runs one refresh and keeps no task; choice 4 with 600000
		// keeps a repeating task until the cancel intent removes it.
		int once = bindWidget(5), repeating = bindWidget(6);
		SettingsActivity.setPreferences(context, once, 0, -1, 0, 2, 2, 0, 341, 0, 0, false);
		SettingsActivity.setPreferences(context, repeating, 1, -1, 4, 2, 2, 0, 341, 0, 0, false);
		// onStartCommand is called directly, so each intent's effect can be asserted before the
		// next; destroy in finally stops the service even if an assertion fails.
		ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class).create();
		try {
			service.get().onStartCommand(getAddTaskIntent(context, repeating, 1, 600000, 341, 0, 0, UpdateService.class), 0, 1);
			assertTrue(taskList().containsKey("" + repeating));
			service.get().onStartCommand(getAddTaskIntent(context, once, 0, 0, 341, 0, 0, UpdateService.class), 0, 2);
			assertFalse(taskList().containsKey("" + once));
			// The null check covers the moment before the one-off refresh has drawn the widget.
			waitUntil(() -> widgetView(once) != null && text(widgetView(once), R.id.bidTextView).equals("2,650.10"));
			assertEquals("2,650.10", text(widgetView(once), R.id.bidTextView));
			service.get().onStartCommand(getCancelTaskIntent(context, repeating), 0, 3);
			assertTrue(taskList().isEmpty());
		} finally {
			service.destroy();
		}
	}

	@Test
	public void duplicateCombinationIsRefusedAndOffersToEditTheOther() {
		acceptTerms();
		// Both widgets confirm the first tab's default item, so the second repeats the first's
		// combination and is refused without storing settings.
		openConfigure(context, bindWidget(1), false).getCurrentActivity().findViewById(R.id.OKButton).performClick();
		SettingsTabsActivity tabs = openConfigure(context, bindWidget(2), false);
		tabs.getCurrentActivity().findViewById(R.id.OKButton).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(context.getString(R.string.no_more_metals), shadowOf(dialog).getMessage().toString());
		assertFalse(widgetPrefs().contains(PREF_METAL + 2));
		assertEquals(Activity.RESULT_CANCELED, shadowOf((Activity) tabs).getResultCode());

		// The positive button opens widget 1 in edit mode. Confirming it there returns OK and
		// raises no new dialog, because it keeps its own combination.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent edit = shadowOf((Application) context).getNextStartedActivity();
		assertEquals(SettingsTabsActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(1, edit.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(edit.getBooleanExtra(Constants.EDIT_MODE, false));
		SettingsTabsActivity editor = Robolectric.buildActivity(SettingsTabsActivity.class, edit).setup().get();
		editor.getCurrentActivity().findViewById(R.id.OKButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf((Activity) editor).getResultCode());
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void editOpensOnTheWidgetsTabAndAMoveToAnotherTabFreesTheOldCombination() {
		acceptTerms();
		// Widget 30 is opened but never confirmed, so it takes no combination.
		openConfigure(context, bindWidget(30), false);
		int id = bindWidget(32);
		pickAndConfirm(openConfigure(context, id, false), 1, 1);
		assertEquals(id, widgetPrefs().getInt("NEW_ADDED_NI_pound", -1));

		SettingsTabsActivity edit = openConfigure(context, id, true);
		// Edit mode opens on the tab and item stored for the widget.
		assertEquals(1, edit.getTabHost().getCurrentTab());
		assertEquals(1, ((Spinner) edit.getCurrentActivity().findViewById(R.id.MetalSpinner)).getSelectedItemPosition());
		// Moving to tab 2, item 0, stores a different type and frees the NI pound key, which the
		// new widget 36 can then take.
		pickAndConfirm(edit, 2, 0);
		assertEquals(853, widgetPrefs().getInt(PREF_METAL_TYPE + id, -1));
		assertFalse(widgetPrefs().contains("NEW_ADDED_NI_pound"));

		SettingsTabsActivity again = openConfigure(context, bindWidget(36), false);
		pickAndConfirm(again, 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf((Activity) again).getResultCode());
		assertEquals(36, widgetPrefs().getInt("NEW_ADDED_NI_pound", -1));
	}

	/** Opens a tab of the configure screen, picks an item there and presses OK. */
	private static void pickAndConfirm(SettingsTabsActivity tabs, int tab, int item) {
		tabs.getTabHost().setCurrentTab(tab);
		Activity page = tabs.getCurrentActivity();
		((Spinner) page.findViewById(R.id.MetalSpinner)).setSelection(item);
		// The idle lets the spinner's selection reach the tab before OK is pressed.
		ShadowLooper.idleMainLooper();
		page.findViewById(R.id.OKButton).performClick();
	}

	/** Stores a gold, silver… widget's settings as OK does, then lets the host place it through the provider. */
	private int placeWidget(int metal, int currency, int unit) {
		int id = ReflectionHelpers.getStaticField(ShadowAppWidgetManager.class, "nextWidgetId");
		SettingsActivity.setPreferences(context, id, metal, -1, 4, 2, 2, 0, 341, currency, unit, false);
		// createWidget has to hand out the id read above, or the stored settings would belong to
		// another widget.
		assertEquals(id, shadowOf(AppWidgetManager.getInstance(context)).createWidget(DradavexWidget.class, R.layout.main_clean));
		return id;
	}

	private ShadowAlarmManager alarms() {
		return shadowOf(context.getSystemService(AlarmManager.class));
	}

	private static Map<String, UpdateTask> taskList() {
		// UpdateService's static map of tasks, keyed by widget id as a string.
		return ReflectionHelpers.getStaticField(UpdateService.class, "taskList");
	}

	private static String closedPort() throws Exception {
		// Binds a free loopback port and closes the socket on return, so nothing listens at the
		// address handed back.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return InetAddress.getLoopbackAddress().getHostAddress() + ":" + socket.getLocalPort();
		}
	}
}
