/*
 * Shows the notification message held by ConfigData with a single OK button. OK or Back clears the
 * dialog-displayed flag and closes the screen. If the screen was opened with a widget id, it first
 * reopens ActionsActivity for that widget.
 */
package dradavex.android.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import dradavex.android.widget.config.ConfigData;
import dradavex.android.widget.tools.Locales;

public class NotificationActivity extends Activity 
{
	/**
	 * Stays -1 when the intent has no extras or no "widget_id" extra; in that case okPressed just
	 * finishes.
	 */
	private int appWidgetId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Locales.getInstance().changeLocale(this); 
		setContentView(R.layout.notification);

		TextView messageTextView = findViewById(R.id.messageTextView);
		messageTextView.setText(ConfigData.getInstance(this).getNotificationData().getNotifMessage());

		Bundle extras = getIntent().getExtras();
		if(extras != null)
			appWidgetId = extras.getInt("widget_id", -1);

		Button okButton = findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				okPressed();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back event acts like OK; events repeated from a held key fall through to
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			okPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event); 
	}

	private void okPressed() 
	{
		ConfigData.getInstance(this).setDialogDisplayed(false);

		if(appWidgetId != -1)
			goBackToActionsPopup();
		this.finish();
	}

	/**
	 * Passes the widget id on so ActionsActivity reopens for the same widget.
	 */
	protected void goBackToActionsPopup(){
		Intent intent = new Intent(NotificationActivity.this, ActionsActivity.class);
		intent.putExtra("widget_id", appWidgetId);
		startActivity(intent);
	}
}
