/*
 * Hosts the widget settings screen as three tabs, each running SettingsActivity with a different
 * settingsType, and offers share actions that views in the layout call. onCreate sends the user to
 * the first-run terms screen when no acceptance is stored. It then reads the edit flag and widget
 * id from the launching intent before building the tabs, which pass both on to every tab. The
 * starting tab comes from a per-widget value in the same private preferences file that
 * TermsAndConds uses. Results from the terms screen go to whichever tab is showing.
 */
package dradavex.android.widget;

import android.app.TabActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import dradavex.android.widget.socialmedia.MediaDialogFragment;
import dradavex.android.widget.tools.Constants;
import dradavex.android.widget.tools.Locales;
import dradavex.android.widget.tools.NetworkUtil;

public class SettingsTabsActivity extends TabActivity {
	private static final String TAG = "SettingsTabsActivity";

	public MediaDialogFragment mDialog = MediaDialogFragment.newInstance();



	public MediaDialogFragment getDialog() {
		return mDialog;
	}

	private boolean isEdit;

	private TabHost tabHost;

	FragmentManager fm;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Locales.getInstance().changeLocale(this);
		setContentView(R.layout.settings_tabs);
		boolean isAccepted = TermsAndConds
				.getTermsAndConditionsAccepted(SettingsTabsActivity.this);
		// The terms screen is launched without blocking setup: the tabs are still built below, and
		// its result arrives later through onActivityResult with request code 0.
		if (!isAccepted) {
			Intent intent = new Intent(this, FirstTimeTermsAndConds.class);
			startActivityForResult(intent, 0);
		}
		isEdit = getIntent().getBooleanExtra("edit_mode", false);
		// Falls back to -1 when the launcher gave no widget id; that value then goes into every
		// tab intent and into the preference key used to pick the starting tab.
		mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				-1);
	
		

		
		tabHost = getTabHost();
		allocateActivitiesToTabs();
	}

	/**
	 * The first-run terms started in onCreate answer here; the open tab's handler takes the
	 * result, so a decline (102) closes this screen as well.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		((SettingsActivity) getCurrentActivity()).onActivityResult(requestCode, resultCode, data);
		// The cast above holds whichever tab is open, since all three tabs host SettingsActivity;
		// the tab handles the result before the framework does.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Starts as INVALID_APPWIDGET_ID, but onCreate always overwrites it from the intent, using -1
	 * when the extra is missing.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	/**
	 * Adds the tabs in a fixed order, precious metals, base metals, indices, so their indexes are
	 * 0, 1 and 2; the switch at the end relies on that order to turn a stored type into a tab
	 * index.
	 */
	private void allocateActivitiesToTabs() {

		/** preciousmetals */
		Intent intent = new Intent().setClass(this, SettingsActivity.class);
		intent.putExtra("edit_mode", isEdit);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		intent.putExtra("settingsType", Constants.TYPE_PRECIOUS_METALS);
		TabHost.TabSpec tspec = tabHost.newTabSpec("precious_metals")
				.setIndicator(prepareTabView(getString(R.string.precious_metals)))
				.setContent(intent);
		tabHost.addTab(tspec);
		// Each setId call replaces the host's view id, so after the third tab it ends as 2.
		tabHost.setId(0);
		/** baseMetals */
		intent = new Intent().setClass(this, SettingsActivity.class);
		intent.putExtra("edit_mode", isEdit);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		intent.putExtra("settingsType", Constants.TYPE_BASE_METALS);
		tspec = tabHost.newTabSpec("base_metals")
				.setIndicator(prepareTabView(getString(R.string.base_metals))).setContent(intent);
		tabHost.addTab(tspec);
		tabHost.setId(1);
		/** indices */
		intent = new Intent().setClass(this, SettingsActivity.class);
		intent.putExtra("edit_mode", isEdit);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		intent.putExtra("settingsType", Constants.TYPE_INDICES);
		tspec = tabHost.newTabSpec("indices")
				.setIndicator(prepareTabView(getString(R.string.oil_and_indices)))
				.setContent(intent);
		tabHost.addTab(tspec);
		tabHost.setId(2);
		SharedPreferences appSharedPrefs = getSharedPreferences(
				"dradavex.android.widget.DradavexWidgetProvider", Context.MODE_PRIVATE);
		// The key is per widget: for widget id 7 it reads metal_type7, and with no stored value
		// the precious metals type is assumed.
		int currentTab = appSharedPrefs.getInt(
				"metal_type" + mAppWidgetId, Constants.TYPE_PRECIOUS_METALS);
		// Maps a settings type to its tab index; for example a stored TYPE_INDICES selects tab 2,
		// and any unrecognised value falls to tab 0.
		switch (currentTab) {
		case Constants.TYPE_BASE_METALS:
			currentTab = 1;
			break;
		case Constants.TYPE_INDICES:
			currentTab = 2;
			break;
		case Constants.TYPE_PRECIOUS_METALS:
		default:
			currentTab = 0;
			break;
		}
		tabHost.setCurrentTab(currentTab);

	}

	/**
	 * Inflates a new tab background with no parent on each call, so every tab indicator gets its
	 * own view with its own title.
	 */
	private View prepareTabView(String title) {
		RelativeLayout relativeLayout = (RelativeLayout) getLayoutInflater()
				.inflate(R.layout.tab_background_layout, null);
		TextView tv = relativeLayout
				.findViewById(R.id.edit_tab_title_tv);
		tv.setText(title);
		return relativeLayout;
	}

	/**
	 * Builds the share intent only when NetworkUtil reports a connection; offline, or when
	 * starting the intent throws, it shows NetworkUtil's dialog instead.
	 */
	public void shareFacebook(View v) {

		if (NetworkUtil.getConnectivityStatus(getApplicationContext()) != NetworkUtil.TYPE_NOT_CONNECTED) {
			try {
				// This branch runs only when connected, so the returned intent is always the web
				// sharer link.
				Intent intent = getOpenFacebookIntent(this);
				startActivity(intent);

			} catch (Exception e) {
				e.printStackTrace();
				NetworkUtil.showDialog(this);
			}
		} else {
			NetworkUtil.showDialog(this);
		}

	}

	/**
	 * Tries three targets in turn, the tweet composer link, a short link, then an account page,
	 * moving on each time startActivity throws; the dialog appears only when all three fail.
	 * Unlike the other share actions it does not check connectivity first.
	 */
	public void shareTweet(View v) {
		try {
			Intent intent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("https://twitter.com/intent/tweet?text=Download free apps to access live metal and commodity prices, currency exchange, market indices, news and more.&url=http://applications.acme.example/supportcenter"));

			try {
				startActivity(intent);
			} catch (Exception e) {
				try {

					intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://clicktotweet.com/ 9hdMd"));
					startActivity(intent);
				} catch (Exception e1) {
					try {

						e1.printStackTrace();
						intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://twitter.com/AcmeGoldQuotes"));
						startActivity(intent);
					} catch (Exception e2) {
						e2.printStackTrace();
						NetworkUtil.showDialog(this);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			NetworkUtil.showDialog(this);
		}

	}

	/**
	 * When connected, a failure to open the share link falls back to the site's home page, and a
	 * failure there reaches the outer catch and its dialog.
	 */
	public void shareLinkedin(View v) {
		if (NetworkUtil.getConnectivityStatus(getApplicationContext()) != NetworkUtil.TYPE_NOT_CONNECTED) {

			try {
				Intent intent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://www.linkedin.com/shareArticle?mini=true&url=http://applications.acme.example/supportcenter/mobile/mobile-store.html&title=Acme&source=Acme"));

				try {
					startActivity(intent);
				} catch (Exception e) {

					intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://www.linkedin.com/"));
					startActivity(intent);
				}

			} catch (Exception e) {
				e.printStackTrace();
				NetworkUtil.showDialog(this);
			}
		} else {
			// The offline dialog here is given the application context rather than the activity.
			NetworkUtil.showDialog(getApplicationContext());
		}
	}

	/**
	 * The mail body is HTML turned into styled text by Html.fromHtml. If starting the mail intent
	 * throws, the website is opened instead, and the dialog shows only if that fails too.
	 */
	public void shareEmail(View v) {
		try {

			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:myFriend@Example.com")); // only email apps should handle this
			intent.putExtra(Intent.EXTRA_SUBJECT, "Acme Gold Live");
			intent.putExtra(
					Intent.EXTRA_TEXT,
					Html.fromHtml("<p><b>I thought you might be interested in these free tools from Acme.</b></p>"
							+ "<small><p>http://applications.acme.example</p></small>"
							+ "<small><p>Download free applications to access live precious metal and commodity prices, currency exchange rates, market indices, news, analyses and much more.</p></small>"));

			startActivity(intent);
		} catch (Exception e0) {

			try {
				Intent myIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.acme.example"));
				startActivity(myIntent);

			} catch (Exception e1) {
				e1.printStackTrace();
				NetworkUtil.showDialog(this);
			}
		}

	}

	// where facebook is registered
	public static Intent getOpenFacebookIntent(Context context) {
		Intent shareIntent = null;

		// Connected devices get the web sharer link. Only when no connection is reported does it
		// look for the installed app: the profile URI if the package exists, otherwise a sharer
		// link for another page. Every branch sets an intent.
		if (NetworkUtil.getConnectivityStatus(context) != NetworkUtil.TYPE_NOT_CONNECTED) {
			shareIntent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://www.facebook.com/sharer/sharer.php?u=http://applications.acme.example&t=Recommending acme..."));
		} else {

			try {
				context.getPackageManager()
						.getPackageInfo("com.facebook.katana", 0); // Checks if FB is even installed.
				shareIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("fb://profile/000000000000000")); // Trys to make intent with FB's URI
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				shareIntent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://www.facebook.com/sharer/sharer.php?u=http://www.acme.example")); // catches and open a url to the desired page
			}
		}
		return shareIntent;
	}

	/**
	 * Writes one float into the default shared preferences; commit writes synchronously and its
	 * success result is ignored.
	 */
	public void savePrefs(String mString, float mVal) {
		SharedPreferences myPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor myEditor = myPrefs.edit();

		myEditor.putFloat(mString, mVal);
		myEditor.commit();
	}

	public static boolean isTablet(Context context) {
	    // Masks out the size bits of screenLayout; LARGE and XLARGE both count as a tablet, NORMAL
	    // and SMALL do not.
	    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	private void savePrefs(String id, boolean val) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putBoolean(id, val);

		editor.commit();

	}

	private void loadPrefs(Context mContext) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		sharedPrefs.getBoolean("NeedToRegisterOnReboot", false);
		sharedPrefs.getBoolean("isRegInfoEntered", false);
		// Of the three reads only the rating is kept, copied into Constants.mRating, which becomes
		// -1 when no rating has been saved.
		Constants.mRating = sharedPrefs.getFloat("mRating", -1f);
	}

}
