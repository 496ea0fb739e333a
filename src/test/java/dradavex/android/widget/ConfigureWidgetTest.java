package dradavex.android.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ConfigureWidgetTest extends AppTestCase {

	@Test
	public void okStoresTheSettingsAndReturnsTheWidgetId() throws Exception {
		context.getSharedPreferences(DradavexWidget.PREFS_NAME, 0).edit().putBoolean("terms_accepted", true).commit();
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		shadowOf(manager).bindAppWidgetId(7, new ComponentName(context, DradavexWidget.class));
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(context, SettingsTabsActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
		ActivityController<SettingsTabsActivity> controller = Robolectric.buildActivity(SettingsTabsActivity.class, intent).setup();
		SettingsTabsActivity tabs = controller.get();
		Activity child = tabs.getCurrentActivity();
		for (int i = 0; i < 50; i++) { Thread.sleep(100); ShadowLooper.idleMainLooper(); }
		System.out.println("child=" + child + " bid=" + ((TextView) child.findViewById(R.id.bidTextView)).getText());
		System.out.println("same awm=" + (AppWidgetManager.getInstance(child) == manager) + " alarm=" + (child.getSystemService("alarm") == context.getSystemService("alarm")) + " jobs=" + (child.getSystemService("jobscheduler") == context.getSystemService("jobscheduler")));
		child.findViewById(R.id.OKButton).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Activity.RESULT_OK, shadowOf((Activity) tabs).getResultCode());
		View widget = shadowOf(manager).getViewFor(7);
		System.out.println("widget metal=" + ((TextView) widget.findViewById(R.id.metalTextView)).getText());
	}
}
