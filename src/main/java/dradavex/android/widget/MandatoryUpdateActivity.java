/*
 * Shows a screen with no title bar that tells the user an update is required. Yes opens the update
 * URL held in ConfigData and finishes; No or Back sends the user to the home screen. Both paths
 * clear the dialog-displayed flag in ConfigData first.
 */
package dradavex.android.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import dradavex.android.widget.config.ConfigData;
import dradavex.android.widget.tools.Locales;

public class MandatoryUpdateActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Locales.getInstance().changeLocale(this); 

		setContentView(R.layout.update);
		TextView messageTextView = findViewById(R.id.messageTextView);

		messageTextView.setText(R.string.mandatory_update);

		Button yesButton = findViewById(R.id.yesButton);
		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				yesPressed();
			}
		});

		Button noButton = findViewById(R.id.noButton);
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				noPressed();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back event acts like No; events repeated from a held key fall through to
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			noPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event); 
	}

	private void yesPressed() {
		ConfigData.getInstance(this).setDialogDisplayed(false);
		goToBrowserOrMarket(ConfigData.getInstance(this).getUpdateData().getUpdateURL());
		this.finish();
	}

	/**
	 * Does not call finish; it brings up the home screen, which puts the app in the background.
	 */
	private void noPressed() {
		ConfigData.getInstance(this).setDialogDisplayed(false);
		exitApp();
	}

	private void goToBrowserOrMarket(String data){
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
		// FLAG_ACTIVITY_NEW_TASK opens the viewer in a separate task from this screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void exitApp(){
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
