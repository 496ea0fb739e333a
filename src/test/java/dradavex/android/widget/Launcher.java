package dradavex.android.widget;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TabHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import dradavex.android.widget.tools.Constants;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the Android host's part against the stub price server. It opens the launcher
 * activity through its MAIN/LAUNCHER intent, accepts the first-run terms, places one widget as a
 * home screen does, runs the update that was scheduled and prints what the screens and the widget
 * show. -Dwidget.tab (precious_metals, base_metals, indices) and -Dwidget.item (an index into
 * that tab's list) choose the widget.
 */
public class Launcher extends AppTestCase {

	@Test
	public void start() throws Exception {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
		print("Launcher screen", home);

		Intent termsIntent = shadowOf(home).getNextStartedActivityForResult().intent;
		Activity terms = Robolectric.buildActivity(FirstTimeTermsAndConds.class, termsIntent).setup().get();
		print("Terms screen", terms);
		terms.findViewById(R.id.accept).performClick();
		shadowOf(home).receiveResult(termsIntent, shadowOf(terms).getResultCode(), null);
		home.findViewById(R.id.button_ok).performClick();

		int widgetId = bindWidget(1);
		SettingsTabsActivity configure = openConfigure(context, widgetId, false);
		TabHost tabHost = configure.getTabHost();
		tabHost.setCurrentTabByTag(System.getProperty("widget.tab", Constants.TAB_TAG_PRECIOUS_METALS));
		Activity tab = configure.getCurrentActivity();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		((Spinner) tab.findViewById(R.id.MetalSpinner)).setSelection(Integer.getInteger("widget.item", 0));
		waitUntil(() -> text(tab.getWindow().getDecorView(), R.id.change_label).equals(tab.getString(R.string.change_label)));
		print("Configure screen, tab " + tabHost.getCurrentTabTag(), tab);
		tab.findViewById(R.id.OKButton).performClick();
		System.out.println("Configure result: " + (shadowOf((Activity) configure).getResultCode() == Activity.RESULT_OK ? "OK" : "cancelled")
				+ ", widget " + shadowOf((Activity) configure).getResultIntent().getIntExtra("appWidgetId", -1));
		print("Widget placed", widgetView(widgetId));

		runScheduledUpdate(widgetId);
		waitUntil(() -> !text(widgetView(widgetId), R.id.dateTextView).isEmpty());
		print("Widget after its update", widgetView(widgetId));
	}

	private static void print(String title, Activity activity) {
		print(title, activity.getWindow().getDecorView());
	}

	private static void print(String title, View view) {
		System.out.println(title + ": " + shown(view));
	}
}
