/*
 * Robolectric tests that open ActionsActivity for widget 5 and drive it as a user would: grid
 * tiles, the refresh button, share buttons and the rating dialog. Each test checks the intent a
 * control starts, the job and alarm it schedules, or the message it shows offline. Buttons are
 * found by their visible label through withText, and press returns the next activity the screen
 * started.
 */
package dradavex.android.widget;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RatingBar;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import dradavex.android.widget.socialmedia.FeedbackTabAct;
import dradavex.android.widget.tools.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6, 7 and 8: the widget's actions popup, sharing from the configure screen, rating. */
public class ActionsTest extends AppTestCase {

	/**
	 * Builds a fresh, fully set-up popup on each call, with widget id 5 as its extra.
	 */
	private ActionsActivity popup() {
		return Robolectric.buildActivity(ActionsActivity.class,
				new Intent(context, ActionsActivity.class).putExtra(Constants.WIDGET_ID, 5)).setup().get();
	}

	/**
	 * Depth-first search that returns the first Button whose text equals text, or null when none
	 * matches. A view that is not a group ends the loop at once.
	 */
	private static View withText(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * A label that matches no button makes withText return null, so the click throws. The result
	 * is null when the click started no activity, as offline sharing expects.
	 */
	private static Intent press(Activity screen, int label) {
		withText(screen.getWindow().getDecorView(), screen.getString(label)).performClick();
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void eachTileOpensItsTargetAndClosesThePopup() {
		// The popup is rebuilt for each of the six tiles because each click finishes it; opened[i]
		// holds the intent started by tile i.
		Intent[] opened = new Intent[6];
		for (int position = 0; position < 6; position++) {
			ActionsActivity popup = popup();
			((GridView) popup.findViewById(R.id.gridView1)).performItemClick(null, position, 0);
			assertTrue(popup.isFinishing());
			opened[position] = shadowOf(popup).getNextStartedActivity();
		}
		// Tile 0 reopens the configure screen for widget 5 in edit mode.
		assertEquals(SettingsTabsActivity.class.getName(), opened[0].getComponent().getClassName());
		assertEquals(5, opened[0].getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(opened[0].getBooleanExtra(Constants.EDIT_MODE, false));
		// The full app is not installed and nothing handles market: links, so its web store page opens.
		assertTrue(opened[1].getDataString().startsWith("https://play.google.com/store/apps/details?id="));
		// Tiles 2 and 3 carry their page type, and the store page also keeps the widget id.
		assertEquals(ActionsActivity.OPEN_MORE_APPS_PAGE, opened[2].getIntExtra(ActionsActivity.PAGE_TYPE, -1));
		assertEquals(ActionsActivity.OPEN_STORE_PAGE, opened[3].getIntExtra(ActionsActivity.PAGE_TYPE, -1));
		assertEquals(5, opened[3].getIntExtra(Constants.WIDGET_ID, -1));
		assertEquals(Intent.ACTION_VIEW, opened[4].getAction());
		assertEquals(TermsAndConds.class.getName(), opened[5].getComponent().getClassName());
	}

	@Test
	public void theNoticeLeadsOnOrCancelReturnsToThePopup() {
		Intent moreApps = new Intent(context, DisclaimerPopupActivity.class)
				.putExtra(ActionsActivity.PAGE_TYPE, ActionsActivity.OPEN_MORE_APPS_PAGE).putExtra(Constants.WIDGET_ID, 5);
		Activity notice = Robolectric.buildActivity(DisclaimerPopupActivity.class, moreApps).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.more_apps_diclaimer), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idles the main looper so work posted by the click runs before the started activity is
		// read.
		ShadowLooper.idleMainLooper();
		// Cancel sends the user back to the popup for the same widget and finishes the notice.
		Intent back = shadowOf(notice).getNextStartedActivity();
		assertEquals(ActionsActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(5, back.getIntExtra(Constants.WIDGET_ID, -1));
		assertTrue(notice.isFinishing());

		// A second notice for the same page, where accepting leads on to a view intent.
		notice = Robolectric.buildActivity(DisclaimerPopupActivity.class, moreApps).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Intent.ACTION_VIEW, shadowOf(notice).getNextStartedActivity().getAction());

		// outside Chinese the store page opens at once, with no notice
		ShadowAlertDialog.reset();
		notice = Robolectric.buildActivity(DisclaimerPopupActivity.class, new Intent(context, DisclaimerPopupActivity.class)
				.putExtra(ActionsActivity.PAGE_TYPE, ActionsActivity.OPEN_STORE_PAGE)).setup().get();
		assertEquals(Intent.ACTION_VIEW, shadowOf(notice).getNextStartedActivity().getAction());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void refreshRestartsTheWidgetsUpdates() {
		int widgetId = bindWidget(5);
		// Stores currency 2 and unit 1 for the bound widget, so the pre-O path below can be
		// checked against them.
		widgetPrefs().edit().putInt(DradavexWidget.PREF_METAL + widgetId, 1).putInt(DradavexWidget.PREF_CURRENCY + widgetId, 2)
				.putInt(DradavexWidget.PREF_UNIT + widgetId, 1).commit();
		ActionsActivity popup = popup();
		popup.findViewById(R.id.refreshButton).performClick();

		assertTrue(popup.isFinishing());
		// On the current SDK, refresh enqueues exactly one job and sets a repeating alarm every
		// 600000 ms, ten minutes.
		assertEquals(1, ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().size());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		assertEquals(10 * 60 * 1000, alarm.getIntervalMs());

		// before O the schedule goes to UpdateService with the widget's own currency and unit
		ActionsActivity again = popup();
		// onSdk sets SDK_INT to 25 only for this click, so the service start below comes from the
		// pre-O path.
		onSdk(25, () -> again.findViewById(R.id.refreshButton).performClick());
		Intent schedule = shadowOf((Application) context).getNextStartedService();
		assertEquals(2, schedule.getIntExtra("metal_currency", -1));
		assertEquals(1, schedule.getIntExtra("metal_unit", -1));
	}

	@Test
	public void shareButtonsStartTheirIntents() {
		// The same four share buttons are checked on the popup and then on the configure screen,
		// which needs the terms accepted first.
		assertShares(popup());
		acceptTerms();
		assertShares(openConfigure(context, 5, false));
	}

	private static void assertShares(Activity screen) {
		assertTrue(press(screen, R.string.share_facebook).getDataString().startsWith("http://www.facebook.com/sharer/"));
		assertTrue(press(screen, R.string.share_twitter).getDataString().startsWith("https://twitter.com/intent/tweet"));
		assertTrue(press(screen, R.string.share_linkedin).getDataString().startsWith("http://www.linkedin.com/shareArticle"));
		Intent email = press(screen, R.string.share_email);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto", email.getData().getScheme());
	}

	@Test
	public void offlineSharingShowsTheNoConnectionMessage() {
		// With no active network, no share activity starts. The popup is an Activity, so
		// Facebook's message appears as a dialog. LinkedIn's appears as a toast, which
		// NetworkUtil.showDialog shows only for a context that is not an Activity.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ActionsActivity popup = popup();

		assertNull(press(popup, R.string.share_facebook));
		assertEquals(context.getString(R.string.no_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(press(popup, R.string.share_linkedin));
		assertEquals(context.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fourStarsOpenTheStorePageAndFewerTheFeedbackScreen() {
		ActionsActivity popup = popup();
		// Four stars start the market link, read from the application rather than from the popup.
		rate(popup, 4);
		Intent store = shadowOf((Application) context).getNextStartedActivity();
		assertEquals("market://details?id=" + context.getPackageName(), store.getDataString());

		// Clears the rating left by the first call, so the second rating is handled as a fresh
		// one.
		Constants.mRating = -1;
		popup = popup();
		rate(popup, 3);
		assertEquals(FeedbackTabAct.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Opens the rating dialog fragment, sets the stars on its bar and confirms. The looper is
	 * idled after the press so the dialog exists, and after the confirm so its result runs.
	 */
	private static void rate(ActionsActivity popup, float stars) {
		press(popup, R.string.rate_app);
		ShadowLooper.idleMainLooper();
		Dialog dialog = ((DialogFragment) popup.getSupportFragmentManager().getFragments().get(0)).getDialog();
		((RatingBar) dialog.findViewById(R.id.ratingBar1)).setRating(stars);
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
}
