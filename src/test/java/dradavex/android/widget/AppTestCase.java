package dradavex.android.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import dradavex.android.widget.communication.UpdateJobIntentService;
import dradavex.android.widget.communication.UpdateService;
import dradavex.android.widget.communication.UpdateTask;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import dradavex.android.widget.communication.ServerClient;
import dradavex.android.widget.config.ConfigData;
import dradavex.android.widget.data.DataStorage;
import dradavex.android.widget.tools.Constants;
import dradavex.android.widget.tools.ScreenOnReceiver;
import stubserver.PriceServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stub price server (started once, on loopback), with
 * the app's process-wide state as a fresh process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	static final Path SAMPLE_CONFIG = Paths.get("stubs/server/config.cfg");
	static PriceServer server;
	static Path config;

	protected Context context;

	@Before
	public void startApp() throws Exception {
		if (server == null) {
			config = Files.createTempFile("config", ".cfg");
			server = PriceServer.start(0, Paths.get("stubs/server/quotes.txt"), config);
		}
		Files.copy(SAMPLE_CONFIG, config, StandardCopyOption.REPLACE_EXISTING);
		server.feedback.clear();
		System.setProperty(ServerClient.DATA_URL_PROPERTY, server.url());

		ReflectionHelpers.setStaticField(ConfigData.class, "INSTANCE", null);
		ReflectionHelpers.setStaticField(DataStorage.class, "internalData", new HashMap<>());
		ReflectionHelpers.setStaticField(ScreenOnReceiver.class, "isScreenOn", true);
		ReflectionHelpers.setStaticField(UpdateService.class, "taskList", new HashMap<String, UpdateTask>());
		// Each enqueuer holds the JobScheduler of the test that made it.
		((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
		Constants.mRating = -1;
		HostShadows.install();
		context = RuntimeEnvironment.getApplication();
	}

	/** Lets a config fetch still running end before the next test resets the app. */
	@After
	public void awaitConfigFetch() throws InterruptedException {
		ConfigData data = ReflectionHelpers.getStaticField(ConfigData.class, "INSTANCE");
		if (data != null) {
			awaitFetch(data);
		}
	}

	/** Waits until the config fetch that data's fetcher is running, if any, has ended. */
	static void awaitFetch(ConfigData data) throws InterruptedException {
		waitUntil(() -> !(Boolean) ReflectionHelpers.getField(data.getConfigFetcher(), "updating"));
	}

	/** Replaces the config file that the stub server serves. */
	static void serveConfig(String text) throws Exception {
		Files.write(config, text.getBytes("UTF-8"));
	}

	SharedPreferences widgetPrefs() {
		return context.getSharedPreferences(DradavexWidget.PREFS_NAME, Context.MODE_PRIVATE);
	}

	void acceptTerms() {
		widgetPrefs().edit().putBoolean(Constants.TERM_ACCEPTED, true).commit();
	}

	/** Binds a new widget id to the provider, as a home screen does before configuring it. */
	int bindWidget(int widgetId) {
		shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(widgetId,
				new ComponentName(context, DradavexWidget.class));
		return widgetId;
	}

	/** The widget's configure screen, opened as the home screen opens it. */
	static SettingsTabsActivity openConfigure(Context context, int widgetId, boolean editMode) {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setPackage(context.getPackageName())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
				.putExtra(Constants.EDIT_MODE, editMode);
		intent.setComponent(intent.resolveActivity(context.getPackageManager()));
		return Robolectric.buildActivity(SettingsTabsActivity.class, intent).setup().get();
	}

	/** Runs the update job that DradavexWidget scheduled for the widget, as JobScheduler would. */
	void runScheduledUpdate(int widgetId) {
		SharedPreferences prefs = widgetPrefs();
		Intent work = DradavexWidget.getAddTaskIntent(context, widgetId,
				prefs.getInt(DradavexWidget.PREF_METAL + widgetId, -1),
				prefs.getInt(DradavexWidget.PREF_UPDATE + widgetId, 4),
				prefs.getInt(DradavexWidget.PREF_METAL_TYPE + widgetId, 341),
				prefs.getInt(DradavexWidget.PREF_CURRENCY + widgetId, -1),
				prefs.getInt(DradavexWidget.PREF_UNIT + widgetId, -1),
				UpdateJobIntentService.class);
		UpdateJobIntentService service = Robolectric.buildService(UpdateJobIntentService.class).create().get();
		ReflectionHelpers.callInstanceMethod(service, "onHandleWork", ClassParameter.from(Intent.class, work));
	}

	/** Runs action as on a device of that SDK level. */
	static void onSdk(int sdk, Runnable action) {
		int real = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		try {
			action.run();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", real);
		}
	}

	/** Idles the main looper until done, for up to ten seconds of requests to the stub server. */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		ShadowLooper.idleMainLooper();
	}

	View widgetView(int widgetId) {
		return shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId);
	}

	/** The text of a view, or "" while its screen or widget has shown nothing. */
	static String text(View root, int id) {
		return root == null ? "" : ((TextView) root.findViewById(id)).getText().toString();
	}

	/** What a person sees: the text of each shown text view and spinner, in screen order. */
	static String shown(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof Spinner) {
			Object item = ((Spinner) view).getSelectedItem();
			return item == null ? "" : "[" + item + "] ";
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			return text.length() == 0 ? "" : text + " | ";
		}
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all.append(shown(((ViewGroup) view).getChildAt(i)));
			}
		}
		return all.toString();
	}
}
