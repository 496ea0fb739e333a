/*
 * Offers an optional update. Yes opens the update URL from ConfigData and closes. No or Back
 * records when the prompt was declined, saves that time in the update data, and returns to
 * ActionsActivity if a widget id was supplied. Both paths clear the dialog-displayed flag.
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

public class OptionalUpdateActivity extends Activity 
{
	public static final String BROWSER_PREFIX = "https://market.android.com/";
	public static final String MARKET_PREFIX = "market://";

	/**
	 * Stays -1 when the intent has no extras or no "widget_id" extra; in that case noPressed only
	 * finishes.
	 */
	private int appWidgetId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Locales.getInstance().changeLocale(this); 
		setContentView(R.layout.update);

		TextView messageTextView = findViewById(R.id.messageTextView);
		messageTextView.setText(R.string.optional_update);

		Bundle extras = getIntent().getExtras();
		if(extras != null)
			appWidgetId = extras.getInt("widget_id", -1);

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
		// Only the first Back event counts as declining; events repeated from a held key fall
		// through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			noPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event); 
	}

	/**
	 * Unlike noPressed, this neither records a timestamp nor returns to ActionsActivity.
	 */
	private void yesPressed() 
	{
		goToBrowserOrMarket(ConfigData.getInstance(this).getUpdateData().getUpdateURL());
		ConfigData.getInstance(this).setDialogDisplayed(false);
		this.finish();
	}

	private void noPressed() 
	{
		// The decline time is stored in the update data and then saved through saveUpdateData.
		ConfigData.getInstance(this).getUpdateData().setLastOptionalUpdatePopUp(System.currentTimeMillis());
		ConfigData.getInstance(this).saveUpdateData(this);

		ConfigData.getInstance(this).setDialogDisplayed(false);
		if(appWidgetId != -1)
			goBackToActionsPopup();
		this.finish();
	}

	/**
	 * Starts the viewer from this activity's own context, so no new-task flag is set here.
	 */
	private void goToBrowserOrMarket(String data){
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
		startActivity(intent);
	}

	protected void goBackToActionsPopup(){
		Intent intent = new Intent(OptionalUpdateActivity.this, ActionsActivity.class);
		intent.putExtra("widget_id", appWidgetId);
		startActivity(intent);
	}
}
