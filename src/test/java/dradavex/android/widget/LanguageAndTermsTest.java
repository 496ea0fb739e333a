/*
 * Tests the launcher screen's language spinner and the terms screens. Activities are built
 * directly: open sets the target on whatever intent it is given and builds the activity. A terms
 * screen's result is handed to its opener with receiveResult, because Robolectric does not deliver
 * it on its own. Stored state is then read back through the app's static accessors: the saved
 * locale, the terms flag and the widget preferences.
 */
package dradavex.android.widget;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Locale;

import dradavex.android.widget.tools.Constants;
import dradavex.android.widget.tools.Locales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2: the launcher screen's language choice, and the terms. */
public class LanguageAndTermsTest extends AppTestCase {

	private Activity open(Class<? extends Activity> screen, Intent intent) {
		// setClass replaces the intent's target, so the launch intent keeps its action while it
		// opens the given screen.
		return Robolectric.buildActivity(screen, intent.setClass(context, screen)).setup().get();
	}

	@Test
	public void okSavesTheLanguageAndRedrawsEveryWidgetInIt() throws Exception {
		acceptTerms();
		int widgetId = bindWidget(3);
		// Metal 1 is stored for this widget, so its redraw in French shows Argent.
		widgetPrefs().edit().putInt(DradavexWidget.PREF_METAL + widgetId, 1).commit();
		Activity home = open(Instructions.class, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));

		((Spinner) home.findViewById(R.id.languageSpinner)).setSelection(1);
		home.findViewById(R.id.button_ok).performClick();

		assertTrue(home.isFinishing());
		assertEquals(Locale.FRENCH, Locales.getSavedLocale(context));
		assertEquals("Argent", text(widgetView(widgetId), R.id.metalTextView));
		// Reopening the screen shows the saved choice already selected.
		assertEquals(1, ((Spinner) open(Instructions.class, new Intent()).findViewById(R.id.languageSpinner)).getSelectedItemPosition());
	}

	@Test
	public void firstRunOpensTheTermsAndDecliningClosesTheLauncherOrTheConfigureScreen() {
		Activity home = open(Instructions.class, new Intent());
		// On a first run, with the terms not accepted, the launcher starts the first-time terms
		// screen for a result.
		Intent termsIntent = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(FirstTimeTermsAndConds.class.getName(), termsIntent.getComponent().getClassName());

		Activity terms = open(FirstTimeTermsAndConds.class, termsIntent);
		terms.findViewById(R.id.decline).performClick();
		// The decline result is delivered to the launcher, which then finishes too.
		shadowOf(home).receiveResult(termsIntent, shadowOf(terms).getResultCode(), null);

		assertEquals(Constants.TERMS_DECLINED_VALUE, shadowOf(terms).getResultCode());
		assertTrue(terms.isFinishing());
		assertTrue(home.isFinishing());
		assertFalse(TermsAndConds.getTermsAndConditionsAccepted(context));

		// The configure screen asks for the terms on its own, and on decline it finishes with
		// RESULT_CANCELED, which tells the host not to add the widget.
		Activity configure = openConfigure(context, bindWidget(8), false);
		termsIntent = shadowOf(configure).getNextStartedActivityForResult().intent;
		assertEquals(FirstTimeTermsAndConds.class.getName(), termsIntent.getComponent().getClassName());
		terms = open(FirstTimeTermsAndConds.class, termsIntent);
		terms.findViewById(R.id.decline).performClick();
		shadowOf(configure).receiveResult(termsIntent, shadowOf(terms).getResultCode(), null);
		assertTrue(configure.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
	}

	@Test
	public void acceptStoresTheFlagAndTheTermsThenShowTheAcceptedState() {
		// Before acceptance the buttons are shown and the accepted label hidden; after it the
		// reverse holds, and OK returns the accepted code.
		Activity terms = open(TermsAndConds.class, new Intent());
		assertEquals(View.VISIBLE, terms.findViewById(R.id.accept_decline_buttons).getVisibility());
		assertEquals(View.GONE, terms.findViewById(R.id.accepted_label).getVisibility());

		terms.findViewById(R.id.accept).performClick();

		assertEquals(Constants.TERMS_ACCEPTED_VALUE, shadowOf(terms).getResultCode());
		assertTrue(TermsAndConds.getTermsAndConditionsAccepted(context));
		Activity again = open(TermsAndConds.class, new Intent());
		assertEquals(View.VISIBLE, again.findViewById(R.id.accepted_label).getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.accepted_message).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.accept_decline_buttons).getVisibility());
		again.findViewById(R.id.button_ok).performClick();
		assertTrue(again.isFinishing());
		assertEquals(Constants.TERMS_ACCEPTED_VALUE, shadowOf(again).getResultCode());
	}

}
