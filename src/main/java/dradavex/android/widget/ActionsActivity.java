/*
 * Shows a grid of actions for one home-screen widget, runs the chosen one, then closes. onCreate
 * reads the widget id from the launching intent and lets ConfigData close the screen early. It
 * then wires a six-cell grid whose positions line up with the ImageAdapter arrays and with the
 * click switch. Most actions start another activity or a view intent and finish; the store and
 * more-apps entries go through DisclaimerPopupActivity, which can send the user back here with the
 * same widget id. The refresh button restarts the widget's update service from the settings saved
 * for that widget.
 */
package dradavex.android.widget;

import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import dradavex.android.widget.config.ConfigData;
import dradavex.android.widget.socialmedia.CustomActivity;
import dradavex.android.widget.socialmedia.CustomActivityLogic;
import dradavex.android.widget.socialmedia.MediaDialogFragment;
import dradavex.android.widget.tools.Constants;
import dradavex.android.widget.tools.Locales;
import dradavex.android.widget.tools.NetworkUtil;

public class ActionsActivity extends FragmentActivity implements CustomActivity {
    private static final String ANDROID_MARKET_DIRECT_URL = "market://details" + "/details?id=" + "com.kitco.android.free.activities";
    private static final String ANDROID_MARKET_BROWSER_URL = "https://market.android.com/details?id=" + "com.kitco.android.free.activities";
    private static final String AMAZON_URL = "http://www.amazon.com/gp/mas/dl/android?p=" + "com.kitco.android.free.activities";
    private static final String MOBILE_WEB = "https://www.vendor.example";
    /**
     * Extra key and its two values, read by DisclaimerPopupActivity to pick which disclaimer flow
     * to run.
     */
    public static final String PAGE_TYPE = "page.type";
    public static final int OPEN_STORE_PAGE = 69;
    public static final int OPEN_MORE_APPS_PAGE = 137;
    /**
     * The widget this screen acts on, read from the "widget_id" extra. When the intent has no
     * extras it keeps the field default of 0, not -1.
     */
    private int appWidgetId;
    /**
     * Helper behind the CustomActivity interface; its onCreate is called ahead of the framework's.
     */
    CustomActivityLogic logic = new CustomActivityLogic();

    /**
     * Required by CustomActivity; it does nothing in this class.
     */
    @Override
    public void onCreateSuper(Bundle savedInstanceState) {
    }

    /**
     * Required by CustomActivity; it does nothing in this class.
     */
    @Override
    public void someMethod() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so the helper runs before the framework sets up the
        // activity from any saved state.
        logic.onCreate(this, savedInstanceState);

        super.onCreate(savedInstanceState);

        // The locale is applied before the layout is inflated, so the labels load in the chosen
        // language.
        Locales.getInstance().changeLocale(this);
        setContentView(R.layout.actions);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt("widget_id", -1);
        }

        // -1 marks a missing widget id. The screen also closes when
        // ConfigData.checkUpdateOrNotification returns true.
        if (appWidgetId == -1 ||
                ConfigData.getInstance(this).checkUpdateOrNotification(this, appWidgetId)) {
            finish();
        }

        final GridView grid = findViewById(R.id.gridView1);
        grid.setAdapter(new ImageAdapter(this));

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // Positions are indices into ImageAdapter's mThumbIds and mLabelsIds, so
                // reordering those arrays means reordering these cases too. Each case finishes
                // this activity after starting its target.
                switch (position) {
                    case 0:
                        editWidget();
                        finish();
                        break;

                    case 1:
                        //"Go to the full app"
                        openFullApp();
                        finish();
                        break;

                    case 2:
                        //"More Apps"
                        openMoreAppsPage();
                        finish();
                        break;

                    case 3:
                        //"Online Store"
                        openOnlineStorePage();
                        finish();
                        break;

                    case 4:
                        //"Mobile Web"
                        openMobileWeb();
                        finish();
                        break;

                    case 5:
                        //"Terms and Conditions"
                        openTermsAndConditions();
                        finish();
                        break;
                }

            }
        });

        // Refresh reschedules updates for this widget only, using its saved settings, then closes
        // the screen.
        findViewById(R.id.refreshButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateWidget();
                finish();
            }
        });
    }

    private void updateWidget() {
        SharedPreferences prefs = this.getSharedPreferences(
                "dradavex.android.widget.DradavexWidgetProvider", Context.MODE_PRIVATE);

        // Each setting is stored per widget by appending the id to the key; for example, widget 42
        // reads "pref_metal42". A missing key falls back to the default given on its line.
        int pref_metal = prefs.getInt("pref_metal" + appWidgetId, 0);
        // The default of 4 is an index into DradavexWidget.updateArray, not a number of minutes. A
        // stored value must stay within that array's bounds.
        int pref_update = prefs.getInt("pref_update" + appWidgetId, 4);
        int pref_metal_type = prefs.getInt("metal_type" + appWidgetId, Constants.TYPE_PRECIOUS_METALS);
        // Currency and unit default to -1 when this widget never stored them, and
        // DradavexWidget.startService receives that value unchanged.
        int pref_currency = prefs.getInt("currency" + appWidgetId, -1);
        int pref_unit = prefs.getInt("unit_measure" + appWidgetId, -1);

        // update interval in minutes, converted to milliseconds
        int updatePeriod = DradavexWidget.updateArray[pref_update] * 60 * 1000;

        // updatePeriod is in milliseconds. For example, an array entry of 15 minutes gives 15 * 60 *
        // 1000 = 900000.
        DradavexWidget.startService(
                this,
                appWidgetId,
                pref_metal,
                updatePeriod,
                pref_metal_type,
                pref_currency,
                pref_unit);
    }

    /**
     * Opens the settings tabs in edit mode. The id goes under AppWidgetManager.EXTRA_APPWIDGET_ID
     * here, while the disclaimer and grid screens use the "widget_id" key.
     */
    private void editWidget() {
        Intent configIntent = new Intent(this, SettingsTabsActivity.class);
        configIntent.putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        configIntent.putExtra("edit_mode", true);
        startActivity(configIntent);
    }

    /**
     * Goes through the disclaimer screen instead of opening the page directly. Passing widget_id
     * lets that screen's cancel button reopen this grid for the same widget.
     */
    private void openMoreAppsPage() {
        Intent configIntent = new Intent(this, DisclaimerPopupActivity.class);
        configIntent.putExtra(PAGE_TYPE, OPEN_MORE_APPS_PAGE);
        configIntent.putExtra("widget_id", appWidgetId);
        startActivity(configIntent);
    }

    private void openMobileWeb() {
        Uri uri = Uri.parse(MOBILE_WEB);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Launches the companion app's main activity by explicit component when it resolves, and
     * otherwise sends the user to its store listing.
     */
    private void openFullApp() {
        // Build intent..
        ComponentName componentName = new ComponentName("com.kitco.goldlive",
                "com.kitco.presentation.view.activity.MainActivity");
        Intent intent = new Intent("android.intent.action.RUN");
        intent.setComponent(componentName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Verify it resolves
        PackageManager packageManager = getPackageManager();
        // queryIntentActivities returns an empty list when no installed activity matches the
        // component, and that empty list is what selects the store branch.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean isIntentSafe = activities.size() > 0;

        // Start an activity if it's safe
        if (isIntentSafe) {
            startActivity(intent);
        } else {
            Intent browserIntent;
            try {
                Uri goMarketUri = Uri.parse("market://details?id=" + "com.kitco.goldlive");
                browserIntent = new Intent(Intent.ACTION_VIEW, goMarketUri);
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // When nothing handles the market: scheme, the thrown exception is caught just
                // below. The catch swaps in the https store page, so startActivity still gets a
                // web address.
                if (browserIntent.resolveActivity(packageManager) == null) {
                    throw new ActivityNotFoundException();// We will manually open.
                }
            } catch (ActivityNotFoundException e) {
                Uri goGoogleUri = Uri.parse("https://play.google.com/store/apps/details?id=" + "com.kitco.goldlive");
                browserIntent = new Intent(Intent.ACTION_VIEW, goGoogleUri);
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivity(browserIntent);
        }
    }

    /**
     * Same path as openMoreAppsPage but with OPEN_STORE_PAGE; DisclaimerPopupActivity decides by
     * locale whether to show a disclaimer first.
     */
    private void openOnlineStorePage() {
        Intent configIntent = new Intent(this, DisclaimerPopupActivity.class);
        configIntent.putExtra(PAGE_TYPE, OPEN_STORE_PAGE);
        configIntent.putExtra("widget_id", appWidgetId);
        startActivity(configIntent);
    }

    private void openTermsAndConditions() {
        Intent configIntent = new Intent(this, TermsAndConds.class);
        startActivity(configIntent);
    }

    /**
     * Returns true only when the package is installed with versionCode 8 or higher. A missing
     * package throws NameNotFoundException and yields false. The grid's second label depends on
     * this result.
     */
    public static boolean isAppInstalled(Context context) {
        try {
            PackageInfo info =
                    context.getPackageManager()
                            .getPackageInfo("com.kitco.android.free.activities", PackageManager.GET_PERMISSIONS);
            if (info != null && info.versionCode >= 8) {
                return true;
            } else {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Builds the six grid cells from two parallel arrays. Both arrays must keep the same length
     * and order, because getCount uses only mThumbIds while getView indexes both by position.
     */
    private class ImageAdapter extends BaseAdapter {
        private Context mContext;

        private Integer[] mThumbIds = {
                R.drawable.options_action,
                R.drawable.dradavex_action,
                R.drawable.moreapps_action,
                R.drawable.mos,
                R.drawable.mobile,
                R.drawable.tc_action
        };

        private Integer[] mLabelsIds = {
                R.string.edit_widget,
                R.string.full_android_app,
                R.string.more_apps,
                R.string.online_store,
                R.string.mobile_web,
                R.string.terms_and_conditions_label
        };

        public ImageAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            return mThumbIds.length;
        }

        /**
         * Clicks are handled by position alone, so no item object or id is supplied.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ImageView imageView;
            TextView textLabel;
            // Only a freshly inflated cell gets the size; a recycled convertView already carries
            // its layout params.
            if (view == null) {
                LayoutInflater layoutInflater = ActionsActivity.this.getLayoutInflater();
                view = layoutInflater.inflate(R.layout.actions_item, null);

                // 100 dp converted to pixels for the current screen; at a density of 2.0 this
                // gives 200 px, and the cast drops any fraction.
                int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(width, height);
                view.setLayoutParams(layoutParams);
            }

            imageView = view.findViewById(R.id.imageView);
            textLabel = view.findViewById(R.id.label);
            // Text and image are set on every call because a recycled view may still show another
            // position's content.
            textLabel.setText(mLabelsIds[position]);
            // Position 1 switches to the open-app wording when isAppInstalled is true. The default
            // label is set just before, so a recycled cell goes back to it when the test is false.
            if (position == 1 && isAppInstalled(mContext)) {
                textLabel.setText(R.string.open_full_android_app);
            }
            imageView.setImageResource(mThumbIds[position]);
            return view;
        }
    }

    /**
     * Has the signature a layout onClick handler needs and delegates to openDialog().
     */
    public void openDialog(View v) {
        openDialog();
    }

    public void openDialog() {
        // If showing the fragment throws, for example after the activity's state has been saved,
        // the stack trace is printed and the activity closes.
        try {
            FragmentManager fm = getSupportFragmentManager();
            MediaDialogFragment ratingDialog = new MediaDialogFragment();
            ratingDialog.show(fm, "Dont show this title");
        } catch (Exception e3) {
            e3.printStackTrace();
            finish();
        }
    }

    /**
     * Only tries when a network is available. Both an offline state and a failing startActivity
     * end in NetworkUtil.showDialog.
     */
    public void shareFacebook(View v) {
        if (NetworkUtil.getConnectivityStatus(getApplicationContext()) != NetworkUtil.TYPE_NOT_CONNECTED) {
            try {
                startActivity(getOpenFacebookIntent(this));
            } catch (Exception e3) {
                e3.printStackTrace();
                NetworkUtil.showDialog(this);
            }
        } else {
            NetworkUtil.showDialog(this);
        }
    }

    /**
     * Tries three view intents in turn: the prefilled tweet page, a short link, then the account
     * page. The network dialog appears only when all three throw, and connectivity is not checked
     * first.
     */
    public void shareTweet(View v) {
        Intent intent;
        try {
            intent =
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri
                                    .parse("https://twitter.com/intent/tweet?text=Download free apps to access live metal and commodity prices, currency exchange, market indices, news and more.&url=http://applications.vendor.example/supportcenter"));
        } catch (Exception e3) {
            e3.printStackTrace();
            NetworkUtil.showDialog(this);
            return;
        }
        try {
            startActivity(intent);
        } catch (Exception e3) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://clicktotweet.com/ 9hdMd")));
            } catch (Exception e2) {
                try {
                    e2.printStackTrace();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/ExampleVendor")));
                } catch (Exception e) {
                    e.printStackTrace();
                    NetworkUtil.showDialog(this);
                }
            }
        }
    }

    /**
     * When online, opens the share page for the store URL. If that start fails it falls back to
     * the site's home page, and if that also fails the outer catch shows the network dialog.
     */
    public void shareLinkedin(View v) {
        if (NetworkUtil.getConnectivityStatus(getApplicationContext()) != NetworkUtil.TYPE_NOT_CONNECTED) {
            try {
                Intent intent =
                        new Intent(
                                Intent.ACTION_VIEW,
                                Uri
                                        .parse(
                                                "http://www.linkedin.com/shareArticle?" +
                                                        "mini=true&" +
                                                        "url=http://applications.vendor.example/supportcenter/mobile/mobile-store.html&" +
                                                        "title=Examplesoft&" +
                                                        "source=Examplesoft"));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.linkedin.com/")));
                }
            } catch (Exception e3) {
                e3.printStackTrace();
                NetworkUtil.showDialog(this);
            }
        } else {
            NetworkUtil.showDialog(getApplicationContext());
        }
    }

    /**
     * Above API 7, it uses ACTION_SENDTO with a mailto: address and an HTML body turned into
     * styled text by Html.fromHtml; if that fails it opens the web site instead. On API 7 and
     * below, it puts the subject and body into the mailto: query and uses ACTION_VIEW, with no
     * fallback.
     */
    public void shareEmail(View v) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            try {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + "myFriend@Example.com"));

                StringBuilder b = new StringBuilder();
                b.append("<p><b>I thought you might be interested in these free tools from Examplesoft." +
                        "</b></p>");
                b.append("<small><p>http://applications.vendor.example</p></small>");
                b.append("<small><p>Download free applications " +
                        "to access live precious metal and commodity prices, currency" +
                        " exchange rates, market indices, news," +
                        " analyses and much more.</p></small>");

                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Examplesoft Metals App");
                emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(b.toString()));

                startActivity(emailIntent);
            } catch (Exception e4) {
                try {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
                    startActivity(webIntent);
                } catch (Exception e10) {
                    e10.printStackTrace();
                    NetworkUtil.showDialog(this);
                }
            }
        } else {
            Intent emailIntent = new Intent(Intent.ACTION_VIEW);
            emailIntent.setData(Uri.parse("mailto:" +
                    "myFriend@Example.com?" +
                    "subject=Examplesoft Metals App&body=I thought you might be interested in these free tools from Examplesoft:" +
                    "http://applications.vendor.example. Download free applications to access live precious metal and commodity prices, currency" +
                    " exchange rates, market indices, news," +
                    " analyses and much more. "));
            startActivity(emailIntent);
        }
    }

    /**
     * When online, returns the web sharer intent. When offline, returns a profile URI for the
     * social app if its package is installed, and a plainer web sharer URL otherwise;
     * getPackageInfo throwing NameNotFoundException is what marks the app as missing.
     */
    public static Intent getOpenFacebookIntent(Context context) {
        if (NetworkUtil.getConnectivityStatus(context) != NetworkUtil.TYPE_NOT_CONNECTED) {
            return new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.facebook.com/sharer/sharer.php?u=http://applications.vendor.example&t=Recommending examplesoft..."));
        } else {
            try {
                context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/FACEBOOK_PAGE_ID"));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.facebook.com/sharer/sharer.php?u=http://www.vendor.example"));
            }
        }
    }

    /**
     * Writes to the default preferences with commit, which blocks until the write finishes and
     * returns whether it succeeded; that result is not used here.
     */
    public void savePrefs(String key, float value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    /**
     * Masks out the size bits of screenLayout. The size constants are ordered, so both large and
     * xlarge screens return true.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private void savePrefs(String key, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Copies the saved rating into Constants.mRating, or -1 when no rating was saved.
     */
    private void loadPrefs(Context con) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
        prefs.getBoolean("NeedToRegisterOnReboot", false);
        prefs.getBoolean("isRegInfoEntered", false);
        Constants.mRating = prefs.getFloat("mRating", -1);
    }
}
