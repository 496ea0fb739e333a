/*
 * Shows a disclaimer before opening an external store page or more-apps web page, chosen by the
 * PAGE_TYPE extra that ActionsActivity sends. onCreate picks the flow: -1 closes at once, the
 * store page opens directly outside Chinese locales, and the remaining handled cases show a
 * managed dialog built in onCreateDialog. Proceed opens the page and cancel starts ActionsActivity
 * again with the saved widget id; both then finish this activity.
 */
package dradavex.android.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.util.Locale;

import dradavex.android.widget.tools.Locales;

public class DisclaimerPopupActivity extends Activity {
    /**
     * Holds ActionsActivity.OPEN_STORE_PAGE or OPEN_MORE_APPS_PAGE, or -1 when the extra is
     * absent.
     */
    private int pageType;
    /**
     * Used only to hand the widget back to ActionsActivity when the user cancels.
     */
    private int appWidgetId;
    private static final String ONLINE_STORE_URL_ZH = "https://online.vendor.example";
    private static final String ONLINE_STORE_URL_EN = "https://online.vendor.example";
    private static final String MORE_APPS_URL = "http://applications.vendor.example/supportcenter/";

    /**
     * Ids passed to showDialog and matched in onCreateDialog; any other id goes to the superclass.
     */
    private final int STORE_DIALOG_ID = 1;
    private final int MORE_APPS_DIALOG_ID = 2;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Locales.getInstance().changeLocale(this);
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pageType = extras.getInt(ActionsActivity.PAGE_TYPE, -1);
            appWidgetId = extras.getInt("widget_id", -1);
        }

        if (pageType == -1) {
            finish();
        } else if (pageType == ActionsActivity.OPEN_STORE_PAGE) {
            // Locale.equals compares language and country, so only exact zh-TW and zh-CN locales
            // get the disclaimer. A plain zh locale or another variant takes the direct path.
            Locale locale = Locales.getInstance().getLocale(this);
            if (!locale.equals(Locale.TRADITIONAL_CHINESE) && !locale.equals(Locale.SIMPLIFIED_CHINESE)) {
                openOnlineStorePage();
                finish();
                // Returning here keeps the dialog below from being shown after finish.
                return;
            }
            showDialog(STORE_DIALOG_ID);
        } else if (pageType == ActionsActivity.OPEN_MORE_APPS_PAGE) {
            showDialog(MORE_APPS_DIALOG_ID);
        }

    }

    /**
     * String.format fills format specifiers with the app's version name; MORE_APPS_URL has none,
     * so the URL is used as written.
     */
    private void openMoreAppsPage() {
        Uri uri = Uri.parse(String.format(
                MORE_APPS_URL, getVersionName(this, getClass())));
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private void openOnlineStorePage() {
        String url = String.format(
                ONLINE_STORE_URL_EN, getVersionName(this, getClass()));
        // Chinese locales swap in the ZH constant, using the same locale test as onCreate.
        Locale locale = Locales.getInstance().getLocale(this);
        if (locale.equals(Locale.TRADITIONAL_CHINESE) || locale.equals(Locale.SIMPLIFIED_CHINESE)) {
            url = String.format(
                    ONLINE_STORE_URL_ZH, getVersionName(this, getClass()));
        }
        Uri uri = Uri.parse(url);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == STORE_DIALOG_ID) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // setCancelable(false) leaves the two buttons as the only way out of the dialog, and
            // both end in finish.
            builder.setMessage(getString(R.string.online_store_diclaimer))
                    .setCancelable(false)
                    .setTitle(getString(R.string.info))
                    .setPositiveButton(getString(R.string.proceed_label),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int id) {
                                    openOnlineStorePage();
                                    DisclaimerPopupActivity.this.finish();
                                }
                            }).setNegativeButton(getString(R.string.cancel_label),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int id) {
                                    goBackToActionsPopup();
                                    DisclaimerPopupActivity.this.finish();
                                }
                            });
            return builder.create();
        } else if (id == MORE_APPS_DIALOG_ID) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.more_apps_diclaimer))
                    .setCancelable(false)
                    .setTitle(getString(R.string.info))
                    .setPositiveButton(getString(R.string.proceed_label),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int id) {
                                    openMoreAppsPage();
                                    DisclaimerPopupActivity.this.finish();
                                }
                            }).setNegativeButton(getString(R.string.cancel_label),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int id) {
                                    goBackToActionsPopup();
                                    DisclaimerPopupActivity.this.finish();
                                }
                            });
            return builder.create();

        }

        return super.onCreateDialog(id);
    }

    /**
     * Restarts the grid for the same widget, because this activity closes right after the cancel
     * button.
     */
    protected void goBackToActionsPopup() {
        Intent configIntent = new Intent(this, ActionsActivity.class);
        configIntent.putExtra("widget_id", appWidgetId);
        startActivity(configIntent);
    }

    /**
     * Reads versionName for the package that owns the given class; a missing package yields an
     * empty string.
     */
    private String getVersionName(final Context con, final Class klass) {
        try {
            ComponentName comp = new ComponentName(con, klass);
            PackageInfo pinfo = con.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            return pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

}
