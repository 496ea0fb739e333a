/*
 * Tests the feedback screen against the stub server. send fills the email, category and message
 * fields, presses send and waits until the progress dialog is replaced. It then returns the latest
 * alert dialog's message, or null if no dialog appeared. The server records each submission it
 * takes in server.feedback, so the tests compare what it received with what the screen reported.
 * screen keeps the last activity that send built, so its fields can be inspected afterwards.
 */
package dradavex.android.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import dradavex.android.widget.communication.ServerClient;
import dradavex.android.widget.socialmedia.FeedbackTabAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the feedback screen. */
public class FeedbackTest extends AppTestCase {

	private Activity screen;

	private String send(String email, int category, String message) throws Exception {
		// Each call builds a new screen and points screen at it.
		screen = Robolectric.buildActivity(FeedbackTabAct.class).setup().get();
		((EditText) screen.findViewById(R.id.feedback_getemailid)).setText(email);
		((Spinner) screen.findViewById(R.id.feedback_selectcategory)).setSelection(category);
		((EditText) screen.findViewById(R.id.feedback_getmessage)).setText(message);
		// Resetting first leaves the latest dialog null unless this click raises one, so a check
		// that fails with only a field error returns null.
		ShadowAlertDialog.reset();
		screen.findViewById(R.id.feedback_send_btn).performClick();
		// A request shows a progress dialog until the thank-you or not-sent dialog replaces it.
		waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void aValidMessageReachesTheFeedbackAddressAndIsThanked() throws Exception {
		// Spinner position 2 arrives as topic 13 and position 4, below, as topic 15, so the
		// position is not the number sent; after the thanks the message field is cleared.
		assertEquals(context.getString(R.string.your_message_has_been_sent_thank_you_), send("ann@example.com", 2, "Great widget"));
		assertEquals("[message=Great widget email=ann@example.com topic=13]", server.feedback.toString());
		assertEquals("", text(screen.getWindow().getDecorView(), R.id.feedback_getmessage));
	}

	@Test
	public void theChecksStopAFaultyMessageAndAnEmptyAddressSendsAnonymously() throws Exception {
		// ann@example is refused with an error on the email field, and no dialog appears.
		assertEquals(null, send("ann@example", 2, "Great widget"));
		assertEquals(context.getString(R.string.lbl_invalid_value),
				((EditText) screen.findViewById(R.id.feedback_getemailid)).getError().toString());
		// Position 0 counts as no category chosen. These two warnings carry a trailing space in
		// the dialog text, and neither reaches the server.
		assertEquals(context.getString(R.string.feedback_no_category_warning) + " ", send("ann@example.com", 0, "Great widget"));
		assertEquals(context.getString(R.string.please_add_a_message) + " ", send("ann@example.com", 1, ""));
		assertTrue(server.feedback.isEmpty());

		// An empty email is sent as anonymous rather than refused.
		assertEquals(context.getString(R.string.your_message_has_been_sent_thank_you_), send("", 4, "Great widget"));
		assertEquals("[message=Great widget email=anonymous topic=15]", server.feedback.toString());
	}

	@Test
	public void aMessageTheServerDoesNotTakeOrNoNetworkIsReportedNotSent() throws Exception {
		String notSent = context.getString(R.string.your_message_could_not_be_sent);
		// The stub serves nothing under this path, so the request fails on the server side.
		System.setProperty(ServerClient.DATA_URL_PROPERTY, server.url() + "missing/");
		assertEquals(notSent, send("ann@example.com", 1, "Great widget"));

		System.setProperty(ServerClient.DATA_URL_PROPERTY, server.url());
		// With no active network the message is also reported not sent, and in neither case does
		// the server receive it.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(notSent, send("ann@example.com", 1, "Great widget"));
		assertTrue(server.feedback.isEmpty());
	}

	@Test
	public void theDraftIsKeptAcrossPauses() {
		ActivityController<FeedbackTabAct> first = Robolectric.buildActivity(FeedbackTabAct.class).setup();
		((EditText) first.get().findViewById(R.id.feedback_getmessage)).setText("Half written");
		// The first instance is destroyed before the second is opened, so the draft has to come
		// back without the old activity.
		first.pause().stop().destroy();

		Activity again = Robolectric.buildActivity(FeedbackTabAct.class).setup().get();
		assertEquals("Half written", text(again.getWindow().getDecorView(), R.id.feedback_getmessage));
	}
}
