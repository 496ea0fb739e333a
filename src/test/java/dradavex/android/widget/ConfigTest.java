/*
 * Drives the app's remote configuration against the stub server. serveConfig queues a config text,
 * check runs the fetcher and waits for it, and fetch first zeroes the last-update stamp so the
 * refresh rate cannot hold the fetch back. The tests then read the parsed ConfigData, or open
 * screens to see which prompt each one starts. prompt and started replay activity starts as
 * Android would, by building the next recorded start intent. Calls to next and started therefore
 * have to follow the order in which the app starts screens. ConfigData is held as a singleton, so
 * what one fetch stores carries into the next within a test.
 */
package dradavex.android.widget;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import com.google.firebase.analytics.FirebaseAnalytics;

import dradavex.android.widget.communication.ServerClient;
import dradavex.android.widget.config.BannerItem;
import dradavex.android.widget.config.ConfigData;
import dradavex.android.widget.config.MiscConfigData;
import dradavex.android.widget.config.UpdateData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Remote config (job 10), its update and notification prompts (job 11) and analytics (job 13). */
public class ConfigTest extends AppTestCase {
	/**
	 * The store address carried by the update rows; Yes on the mandatory prompt is expected to
	 * open it as an ACTION_VIEW intent.
	 */
	static final String STORE = "https://store.example/w";
	/**
	 * Bracketed headers, each followed by its lines: the refresh rate in seconds, the data URL,
	 * the banner base and one comma-separated banner row, a notification row whose last field is
	 * the message, and an update row whose first field is the update type and second the store
	 * address.
	 */
	static final String CONFIG = "[refresh rate]\n600\n[data]\nhttps://data.example/v2/\n[banners]\n"
			+ "base=https://banners.example/\ntop,FR,320x50,top_fr.png,1\n[notification]\n1,7,text,Markets closed\n"
			+ "[update]\n1," + STORE + ",3.0\n";

	@Test
	public void remoteConfigIsFetchedParsedAndKeptAcrossRestarts() throws Exception {
		serveConfig(CONFIG);
		check(ConfigData.getInstance(context));
		// The second pass runs after the singleton is cleared, so it reads back what the first
		// pass stored rather than what was still in memory.
		for (int run = 0; run < 2; run++) {
			ConfigData data = ConfigData.getInstance(context);
			assertEquals(600, data.getMiscConfigData(context).getRefreshRate());
			assertEquals("https://data.example/v2/", data.getMiscConfigData(context).getDataUrl());
			assertEquals("https://banners.example/", data.getBannersData(context).getUrlPrefix());
			// Banner keys join the position and the lowercased country with a colon, so the FR row
			// is found under top:fr.
			assertEquals("top_fr.png", data.getBannersData(context).getBanners().get("top:fr").getBannerUrl());
			assertEquals("Markets closed", data.getNotificationData().getNotifMessage());
			assertEquals(STORE, data.getUpdateData().getUpdateURL());
			// A successful fetch stamps the time, so no new fetch is due right after it.
			assertFalse(data.isTimeToUpdateConfig());
			ReflectionHelpers.setStaticField(ConfigData.class, "INSTANCE", null); // a new process
		}
	}

	@Test
	public void promptsFromTheLauncherAndThePopup() throws Exception {
		fetch(CONFIG);
		// With both an optional update and a notification pending, the popup for widget 5 shows
		// the update first.
		Activity optional = prompt(ActionsActivity.class, 5);
		assertTrue(optional instanceof OptionalUpdateActivity);
		optional.findViewById(R.id.noButton).performClick();
		// back at the same popup, which now shows the notification instead of the refused update
		assertEquals(5, started().getIntent().getIntExtra("widget_id", -1));
		Activity note = started();
		assertEquals("Markets closed", text(note.getWindow().getDecorView(), R.id.messageTextView));
		note.findViewById(R.id.okButton).performClick();
		assertEquals(5, started().getIntent().getIntExtra("widget_id", -1));
		// Nothing more is started once both prompts are dismissed.
		assertNull(next());

		// Type 2 marks the update as mandatory; the launcher then finishes at once and leaves the
		// mandatory prompt as the next started screen.
		fetch("[update]\n2," + STORE + ",3.0\n");
		assertTrue(Robolectric.buildActivity(Instructions.class).setup().get().isFinishing());
		Activity mandatory = started();
		// No on the mandatory prompt sends the user to the home screen, and Yes opens the store
		// address.
		mandatory.findViewById(R.id.noButton).performClick();
		assertTrue(next().hasCategory(Intent.CATEGORY_HOME));
		mandatory.findViewById(R.id.yesButton).performClick();
		Intent view = next();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(STORE, view.getDataString());
	}

	@Test
	public void analyticsGetsTheTrackingStringOfANewCombinationOnly() throws Exception {
		int id = bindWidget(3);
		SettingsActivity.setPreferences(context, id, 0, -1, 4, 2, 2, 0, 341, 0, 0, false);
		Activity tab = openConfigure(context, id, true).getCurrentActivity();
		// Idling the main looper before and after the selection lets the spinner's posted
		// selection callback run before OK is pressed.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		((Spinner) tab.findViewById(R.id.MetalSpinner)).setSelection(1);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		tab.findViewById(R.id.OKButton).performClick();
		assertEquals(1, ShadowLog.getLogsForTag(FirebaseAnalytics.TAG).size());
		// The tracking string ends with the new combination; reopening and pressing OK without a
		// change logs nothing more, so the count stays at one.
		assertTrue(ShadowLog.getLogsForTag(FirebaseAnalytics.TAG).get(0).msg.endsWith("=PM_silver_usd_ounce_10min_device"));

		openConfigure(context, id, true).getCurrentActivity().findViewById(R.id.OKButton).performClick();
		assertEquals(1, ShadowLog.getLogsForTag(FirebaseAnalytics.TAG).size());
	}

	@Test
	public void parsingSectionsBannersAndMalformedLines() throws Exception {
		// Text before the first header is ignored, and headers match whatever their case or
		// surrounding spaces. The top,en row that comes before base= is not kept, the last field
		// of a row sets isEnabled, and the broken line does not stop the parse, since the refresh
		// rate after it is still read.
		ConfigData data = fetch("ignored\n  [BANNERS] \ntop,en,320x50,old.png,1\nbase=https://b.example/\n"
				+ "top,FR,320x50,fr.png,0\nbottom,EN,320x50,en.png,1\nbroken\n[Refresh Rate]\n900\n");
		assertNull(data.getBannersData(context).getBanners().get("top:en"));
		BannerItem fr = data.getBannersData(context).getBanners().get("top:fr");
		assertEquals("fr.png", fr.getBannerUrl());
		assertFalse(fr.isEnabled());
		assertTrue(data.getBannersData(context).getBanners().get("bottom:en").isEnabled());
		assertEquals(900, data.getMiscConfigData(context).getRefreshRate());

		// a bad line stops the parse unstamped, so the next check fetches again
		fetch("[update]\n1," + STORE + "\n[refresh rate]\n60\n");
		// The type stays 0 because the short update row is rejected, and 900 survives because the
		// parse never reaches the refresh-rate section.
		assertEquals(0, data.getUpdateData().getUpdateType());
		assertEquals(900, data.getMiscConfigData(context).getRefreshRate());
		assertEquals(0, data.getMiscConfigData(context).getLastUpdate());
		// This time the update row is whole and is applied, but the non-numeric rate stops the
		// parse after it: the type becomes 1 while lastUpdate stays 0.
		serveConfig("[update]\n1," + STORE + ",3.0\n[refresh rate]\nsoon\n");
		check(data);
		assertEquals(1, data.getUpdateData().getUpdateType());
		assertEquals(0, data.getMiscConfigData(context).getLastUpdate());
		// an error status leaves the next check free to fetch
		System.setProperty(ServerClient.DATA_URL_PROPERTY, server.url() + "missing/");
		check(data);
		System.setProperty(ServerClient.DATA_URL_PROPERTY, server.url());
		// This check runs without fetch's reset, so it refetches only because the failed check
		// left no stamp; the new rate of 60 proves that it did.
		serveConfig("[refresh rate]\n60\n");
		check(data);
		assertEquals(60, data.getMiscConfigData(context).getRefreshRate());
	}

	@Test
	public void refreshRateTiming() throws Exception {
		ConfigData data = ConfigData.getInstance(context);
		MiscConfigData misc = data.getMiscConfigData(context);
		// A ConfigData that has never fetched is due at once.
		assertTrue(data.isTimeToUpdateConfig());
		check(data);
		assertFalse(data.isTimeToUpdateConfig());
		// app code reads the real clock here, so the stamp is moved instead of the clock
		long rate = misc.getRefreshRate() * 1000;
		// A stamp one minute short of a full interval ago is not yet due.
		misc.setLastUpdate(System.currentTimeMillis() - rate + 60_000);
		assertFalse(data.isTimeToUpdateConfig());
		// One second past a full interval, it is due.
		misc.setLastUpdate(System.currentTimeMillis() - rate - 1000);
		assertTrue(data.isTimeToUpdateConfig());
		// A stamp a minute in the future also counts as due.
		misc.setLastUpdate(System.currentTimeMillis() + 60_000);
		assertTrue(data.isTimeToUpdateConfig());
	}

	@Test
	public void optionalUpdateReturnsAfterItsIntervalAndEachNotificationIdShowsOnce() throws Exception {
		ConfigData data = fetch("[update]\n1," + STORE + ",3.0\n");
		// Refusing restarts the popup; the next call consumes that start so it is not mistaken for
		// a prompt below.
		prompt(ActionsActivity.class, 5).findViewById(R.id.noButton).performClick();
		next();
		// Right after a refusal the popup starts nothing.
		assertNull(prompt(ActionsActivity.class, 5));
		UpdateData update = data.getUpdateData();
		// A minute inside OPTIONAL_UPDATE_INTERVAL still shows nothing; a second beyond it brings
		// the optional update back.
		update.setLastOptionalUpdatePopUp(System.currentTimeMillis() - UpdateData.OPTIONAL_UPDATE_INTERVAL + 60_000);
		assertNull(prompt(ActionsActivity.class, 5));
		update.setLastOptionalUpdatePopUp(System.currentTimeMillis() - UpdateData.OPTIONAL_UPDATE_INTERVAL - 1000);
		Activity again = prompt(ActionsActivity.class, 5);
		assertTrue(again instanceof OptionalUpdateActivity);
		again.findViewById(R.id.noButton).performClick();
		next();

		// Type 0 clears the update, which leaves notification 7 as the only prompt.
		fetch("[notification]\n1,7,text,A\n[update]\n0,none,0\n");
		prompt(Instructions.class, -1).findViewById(R.id.okButton).performClick();
		// OK from the launcher starts nothing further, whereas OK from a widget popup restarts the
		// popup.
		assertNull(next());
		assertNull(prompt(Instructions.class, -1));
		// A new id, 8, is shown. A fetch of id 9 while 8 is still open prompts nothing, and once 8
		// is dismissed the launcher shows 9's text, C.
		fetch("[notification]\n1,8,text,B\n");
		Activity shown = prompt(Instructions.class, -1);
		fetch("[notification]\n1,9,text,C\n");
		assertNull(prompt(Instructions.class, -1)); // one prompt at a time
		shown.findViewById(R.id.okButton).performClick();
		shown = prompt(Instructions.class, -1);
		assertEquals("C", text(shown.getWindow().getDecorView(), R.id.messageTextView));
		shown.findViewById(R.id.okButton).performClick();
		// A first field of 0 turns the notification off, even with an id that has not been seen.
		fetch("[notification]\n0,10,text,D\n");
		assertNull(prompt(Instructions.class, -1));
	}

	@Test
	public void backActsAsNoOrOk() throws Exception {
		fetch("[notification]\n1,7,text,A\n[update]\n2," + STORE + ",3.0\n");
		// The launcher's prompt here is the mandatory update, not notification A, and back on it
		// acts as No by going home.
		back(prompt(Instructions.class, -1));
		assertTrue(next().hasCategory(Intent.CATEGORY_HOME));

		fetch("[update]\n1," + STORE + ",3.0\n");
		// Back on the optional prompt acts as No and restarts the popup, which then shows
		// notification 7; back on the notification acts as OK.
		back(prompt(ActionsActivity.class, 5));
		assertEquals(5, started().getIntent().getIntExtra("widget_id", -1));
		Activity note = started();
		back(note);
		assertTrue(note.isFinishing());
		assertEquals(5, next().getIntExtra("widget_id", -1));
	}

	/** Serves cfg and runs the app's config check as if it never fetched one. */
	private ConfigData fetch(String cfg) throws Exception {
		serveConfig(cfg);
		ConfigData data = ConfigData.getInstance(context);
		// Zeroing the stamp makes the check due however recently the previous fetch ran.
		data.getMiscConfigData(context).setLastUpdate(0);
		check(data);
		return data;
	}

	/** The check the app runs before each price request, waited for. */
	private void check(ConfigData data) throws Exception {
		data.getConfigFetcher().updateConfigDataIfNecessary(context);
		// Waiting here keeps the assertions that follow from running before the fetch has
		// finished.
		awaitFetch(data);
	}

	/** Opens the launcher screen or a widget's popup and the prompt it starts; null when none. */
	private Activity prompt(Class<? extends Activity> screen, int widgetId) throws Exception {
		// Terms are accepted first, because a first run opens the terms screen instead of a
		// prompt.
		acceptTerms();
		Robolectric.buildActivity(screen, new Intent(context, screen).putExtra("widget_id", widgetId)).setup();
		// The screen itself is discarded; what matters is the activity it started.
		return started();
	}

	private Intent next() {
		// Pops the next recorded start intent, so each call consumes one; it returns null once
		// none is left.
		return shadowOf((Application) context).getNextStartedActivity();
	}

	/** Opens the app's activity started next, as Android would; null when none was. */
	private Activity started() throws Exception {
		Intent intent = next();
		if (intent == null) {
			return null;
		}
		// Loads the intent's target class and builds it, so the started screen runs its own
		// create, start and resume.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void back(Activity prompt) {
		// onKeyDown has to report the key as handled; the callers assert what the activity then
		// does.
		assertTrue(prompt.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}
}
