/*
 * Shows the terms screen and records acceptance as a boolean in the private preferences file that
 * SettingsTabsActivity also reads. The result code is set from the stored state as soon as the
 * screen opens. Leaving by back or by any button but accept returns that initial code. Only accept
 * writes the flag and switches the result to accepted.
 */
package dradavex.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import dradavex.android.widget.tools.Constants;
import dradavex.android.widget.tools.Locales;
import dradavex.android.widget.tools.OrangeButton;

public class TermsAndConds extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Locales.getInstance().changeLocale(this);
		setContentView(R.layout.terms);
		// Already accepted: shows the confirmation views and sets an accepted result; otherwise
		// the accept and decline buttons are shown and the result starts as declined.
		if (getTermsAndConditionsAccepted(TermsAndConds.this)) {
			findViewById(R.id.accepted_message).setVisibility(View.VISIBLE);
			findViewById(R.id.accepted_label).setVisibility(View.VISIBLE);
			setResult(Constants.TERMS_ACCEPTED_VALUE);

		} else {
			findViewById(R.id.accept_decline_buttons)
					.setVisibility(View.VISIBLE);
			setResult(Constants.TERMS_DECLINED_VALUE);
		}

		OrangeButton ok = findViewById(R.id.accept);
		ok.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				setAccepted();
				setResult(Constants.TERMS_ACCEPTED_VALUE);
				finish();

			}
		});

		OrangeButton askMeLaterBt = findViewById(R.id.decline);
		askMeLaterBt.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Leaves the result set in onCreate unchanged, which is declined unless the terms
				// were accepted earlier.
				finish();

			}
		});

		OrangeButton backBt = findViewById(R.id.button_ok);
		backBt.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				finish();

			}
		});

	}

	private void setAccepted() {
		SharedPreferences appSharedPrefs = getSharedPreferences(
				"dradavex.android.widget.DradavexWidgetProvider", Context.MODE_PRIVATE);

		SharedPreferences.Editor edit = appSharedPrefs.edit();
		// Same key and file that getTermsAndConditionsAccepted reads, where it defaults to false
		// until this is written.
		edit.putBoolean("terms_accepted", true);
		edit.commit();

	}

	public static boolean getTermsAndConditionsAccepted(Context context) {
		SharedPreferences appSharedPrefs = context.getSharedPreferences(
				"dradavex.android.widget.DradavexWidgetProvider", Context.MODE_PRIVATE);
		return appSharedPrefs.getBoolean("terms_accepted", false);

	}

}
