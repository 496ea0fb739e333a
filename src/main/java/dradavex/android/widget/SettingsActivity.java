/*
 * Configuration screen for a home-screen price widget. It runs inside a parent activity, so
 * results and finishing go through getParent(). It reads the widget id, the edit flag and the
 * settings type from the intent, restores that widget's stored choices in edit mode, and fills the
 * spinners. A live preview is refetched on a background Timer and redrawn on the UI thread. On OK
 * it rejects a metal/unit/currency combination that another widget already shows, using a
 * "NEW_ADDED_" index in shared preferences. Otherwise it saves the settings, paints a loading
 * placeholder into the widget, starts the update service and returns RESULT_OK.
 */
package dradavex.android.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;

import dradavex.android.widget.communication.FetchSampleData;
import dradavex.android.widget.data.DataStorage;
import dradavex.android.widget.data.MetalData;
import dradavex.android.widget.tools.Constants;
import dradavex.android.widget.tools.CustomDateFormater;
import dradavex.android.widget.tools.CustomSpinnerClickListener;
import dradavex.android.widget.tools.FirebaseAnalyticsTracker;
import dradavex.android.widget.tools.Locales;
import dradavex.android.widget.tools.OrangeButton;
import dradavex.android.widget.tools.Tools;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class SettingsActivity extends Activity {

    /**
     * Passed to showDialog on a duplicate combination and matched in onCreateDialog to build the
     * "already added" alert.
     */
    static final int ALREADY_ADDED_DIALOG_ID = 121;

    /**
     * Replaced from the intent extras; a missing extra reads as -1, which makes onCreate finish
     * the parent.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Metal index stored for this widget before editing, or -1 when none was stored; set only by
     * getSavedData and only read by setPreferences in edit mode.
     */
    private int oldMetalID;
    /**
     * Index into the name array of the current type, and one of the four parts of the DataStorage
     * key.
     */
    private int metalID;
    private int updateID = 4; // set the update interval spinner to its default entry
    private int valueID = 2; // set the value display spinner to default (Bid
                             // and Ask)
    private int changeID = 2; // set the change display spinner to default
                              // (Change and %)
    private int timeZoneID;
    /**
     * Index into R.array.currencies and Constants.FLAGS; part of the storage key.
     */
    private int metalCurrency;
    /**
     * Index into the measure-unit array of the current type; part of the storage key.
     */
    private int metalUnit;
    /**
     * Chooses the name and unit arrays, the hidden layout rows and the bid label text.
     */
    private int metalType = Constants.TYPE_PRECIOUS_METALS;

    /**
     * Preview views, looked up again on every populateSampleWidget call rather than cached once.
     */
    private TextView unitLabel;
    private ImageView flagImage;
    private TextView dateView;
    private TextView timeView;
    private TextView metalName;
    private TextView bid;
    private TextView ask;
    private TextView bidLabel;
    private TextView askLabel;
    private TextView percent;
    private TextView change;
    private TextView changeLabel;

    /**
     * From the "edit_mode" extra; it switches the button text, restores saved data, relaxes the
     * duplicate check to ignore this widget's own entry, and makes setPreferences drop the old
     * index entry.
     */
    private boolean editMode;
    /**
     * Written only by the fetch callback on the UI thread; when set, the preview shows
     * no_connection instead of change values.
     */
    private boolean error;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Locales.getInstance().changeLocale(this);

        // Set the result to CANCELED so that backing out of the settings
        // cancels the widget placement
        getParent().setResult(Activity.RESULT_CANCELED);

        setContentView(R.layout.settings_tab_content);

        // Find the widget id from the intent.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // A missing widget id reads as -1 and a missing type falls back to precious metals.
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            editMode = extras.getBoolean("edit_mode", false);
            metalType = extras.getInt("settingsType", Constants.TYPE_PRECIOUS_METALS);
        }

        TextView textView = findViewById(R.id.metalSelectLabel);
        // Precious metals show every row. Base metals hide the currency row. Indices also hide the
        // value and unit rows, so only metal, update, change and time zone stay selectable.
        if (metalType == Constants.TYPE_PRECIOUS_METALS) {
            textView.setText(R.string.select_precious_metal);
        }
        else if (metalType == Constants.TYPE_BASE_METALS) {
            findViewById(R.id.currencylayout).setVisibility(View.GONE);
            textView.setText(R.string.select_base_metal);
        }
        else if (metalType == Constants.TYPE_INDICES) {
            findViewById(R.id.currencylayout).setVisibility(View.GONE);
            findViewById(R.id.valueLayout).setVisibility(View.GONE);
            findViewById(R.id.unitLayout).setVisibility(View.GONE);
            textView.setText(R.string.select_oil_indice);
        }

        OrangeButton mOkButton = findViewById(R.id.OKButton);

        if (editMode) {
            mOkButton.setText(R.string.update_widget);
        }
        else {
            mOkButton.setText(R.string.add_widget);
        }


        // finish() only schedules the close, so the rest of onCreate still runs for a -1 id.
        if (mAppWidgetId == -1) {
            getParent().finish();
        }
        else if (editMode) {
           // Must run before the spinners are built, because the setSelection calls below read the
           // restored index fields.
           getSavedData(mAppWidgetId);
        }

        // First preview fetch with the restored or default ids; its callback sets error and
        // redraws.
        fetchNewData();

        ArrayAdapter<CharSequence> adapter;

        if (metalType == Constants.TYPE_PRECIOUS_METALS) {
            adapter = ArrayAdapter.createFromResource(this, R.array.metals_array,
                android.R.layout.simple_spinner_item);
        }
        else if (metalType == Constants.TYPE_BASE_METALS) {
            adapter = ArrayAdapter.createFromResource(this, R.array.base_metals_array,
                android.R.layout.simple_spinner_item);
        }
        else {
            adapter = ArrayAdapter.createFromResource(this, R.array.oil_indices_array,
                android.R.layout.simple_spinner_item);
        }

        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        Spinner metalSpinner = findViewById(R.id.MetalSpinner);
        metalSpinner.setAdapter(adapter);

        ArrayAdapter<CharSequence> valueAdapter = ArrayAdapter.createFromResource(this,
            R.array.display_array, android.R.layout.simple_spinner_item);

        valueAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        Spinner valueSpinner = findViewById(R.id.valueSpinner);
        valueSpinner.setAdapter(valueAdapter);

        ArrayAdapter<CharSequence> updateAdapter = ArrayAdapter.createFromResource(this,
            R.array.update_array, android.R.layout.simple_spinner_item);

        updateAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        Spinner updateSpinner = findViewById(R.id.UpdateSpinner);
        updateSpinner.setAdapter(updateAdapter);

        ArrayAdapter<CharSequence> changeAdapter = ArrayAdapter.createFromResource(this,
            R.array.change_array, android.R.layout.simple_spinner_item);

        changeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        Spinner changeSpinner = findViewById(R.id.changeSpinner);
        changeSpinner.setAdapter(changeAdapter);

        ArrayAdapter<CharSequence> timeZoneAdapter = ArrayAdapter.createFromResource(this,
            R.array.time_zones, android.R.layout.simple_spinner_item);

        timeZoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner timeZoneSpinner = findViewById(R.id.timeZonesSpinner);
        timeZoneSpinner.setAdapter(timeZoneAdapter);

        if (metalType == Constants.TYPE_PRECIOUS_METALS) {
            ArrayAdapter<CharSequence> currencyAdapter = ArrayAdapter.createFromResource(this,
                R.array.currencies, android.R.layout.simple_spinner_item);

            currencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner currencySpinner = findViewById(R.id.currencySpinner);
            currencySpinner.setAdapter(currencyAdapter);
            // metalCurrency is 0 unless getSavedData restored another value.
            if (metalCurrency != -1) {
                currencySpinner.setSelection(metalCurrency);
            }

            // Currency is part of the storage key. The preview is redrawn from whatever is cached
            // for the new key, which shows loading when nothing is cached. Then data is refetched.
            currencySpinner.setOnItemSelectedListener(new CustomSpinnerClickListener(
                new Function1<Integer, Unit>() {
                    @Override
                    public Unit invoke(Integer position) {
                        metalCurrency = position;
                        populateSampleWidget();
                        fetchNewData();
                        return Unit.INSTANCE;
                    }
                }));
        }

        // The unit row exists for both metal types, each with its own unit array; indices have no
        // unit.
        if (metalType == Constants.TYPE_PRECIOUS_METALS || metalType == Constants.TYPE_BASE_METALS) {
            ArrayAdapter<CharSequence> unitAdapter;

            if (metalType == Constants.TYPE_PRECIOUS_METALS) {
                unitAdapter = ArrayAdapter.createFromResource(this, R.array.measure_unit_prec_metals,
                    android.R.layout.simple_spinner_item);
            }
            else {
                unitAdapter = ArrayAdapter.createFromResource(this, R.array.measure_unit_base_metals,
                    android.R.layout.simple_spinner_item);
            }

            unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner unitSpinner = findViewById(R.id.unitSpinner);
            unitSpinner.setAdapter(unitAdapter);
            if (metalUnit != -1) {
                unitSpinner.setSelection(metalUnit);
            }

            unitSpinner.setOnItemSelectedListener(new CustomSpinnerClickListener(
                new Function1<Integer, Unit>() {
                    @Override
                    public Unit invoke(Integer position) {
                        metalUnit = position;
                        populateSampleWidget();
                        fetchNewData();
                        return Unit.INSTANCE;
                    }
                }));
        }

        mOkButton.setOnClickListener(mOnClickListener);
        // The index fields already hold these positions, so a callback for the initial selection
        // writes the same values back.
        metalSpinner.setSelection(metalID);
        valueSpinner.setSelection(valueID);
        updateSpinner.setSelection(updateID);
        changeSpinner.setSelection(changeID);
        timeZoneSpinner.setSelection(timeZoneID);

        // Changing the metal changes the storage key, so the preview is redrawn and a new fetch
        // starts.
        metalSpinner.setOnItemSelectedListener(new CustomSpinnerClickListener(
            new Function1<Integer, Unit>() {
                @Override
                public Unit invoke(Integer position) {
                    metalID = position;
                    populateSampleWidget();
                    fetchNewData();
                    return Unit.INSTANCE;
                }
            }));

        // Value, update, change and time zone are not part of the storage key, so these listeners
        // only redraw the preview from cached data and never refetch.
        valueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View v, int position, long id) {
                valueID = position;
                populateSampleWidget();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        updateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View v, int position, long id) {
                updateID = position;
                populateSampleWidget();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        changeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View v, int position, long id) {
                changeID = position;
                populateSampleWidget();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        timeZoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View v, int position, long id) {
                timeZoneID = position;
                populateSampleWidget();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Builds a placeholder for the real widget. The metal name and bid label follow the current
     * type; labels, flag and unit are hidden, values are blank and the change label reads loading.
     * Tapping the widget fires DradavexWidget's click intent for this id.
     */
    private void updateWidgetWithSelectedData(int appWidgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        Locales.getInstance().changeLocale(this);
        Resources r = getResources();
        String[] metals;

        if (metalType == Constants.TYPE_PRECIOUS_METALS) {
            metals = getResources().getStringArray(R.array.metals_array);
        }
        else if (metalType == Constants.TYPE_BASE_METALS) {
            metals = getResources().getStringArray(R.array.base_metals_array);
        }
        else {
            metals = getResources().getStringArray(R.array.oil_indices_array);
        }

        RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.main_clean);

        views.setOnClickPendingIntent(R.id.click_catcher,
            DradavexWidget.getClickPendingIntent(this, appWidgetId));

        // metalID must be a valid index into the array chosen for metalType.
        views.setTextViewText(R.id.metalTextView, metals[metalID]);
        views.setTextViewText(R.id.bidTextView, "");
        views.setTextViewText(R.id.askTextView, "");
        // Mirrors populateSampleWidget: for indices, entry 0 gets the price label and every other
        // entry gets the value label.
        if (metalType == Constants.TYPE_INDICES) {
            if (metalID == 0) {
                views.setTextViewText(R.id.bid_label, getString(R.string.price_label));
            }
            else {
                views.setTextViewText(R.id.bid_label, getString(R.string.value_label));
            }
        }
        else {
            views.setTextViewText(R.id.bid_label, getString(R.string.bid_label));
        }

        views.setTextViewText(R.id.ask_label, getString(R.string.ask_label));

        views.setViewVisibility(R.id.bid_label, View.INVISIBLE);
        views.setViewVisibility(R.id.ask_label, View.INVISIBLE);
        views.setViewVisibility(R.id.flagImage, View.INVISIBLE);
        views.setViewVisibility(R.id.unitLabel, View.INVISIBLE);
        views.setTextViewText(R.id.timeTextView, "");
        views.setTextViewText(R.id.dateTextView, "");
        views.setTextViewText(R.id.percentTextView, "");
        views.setTextViewText(R.id.changeTextView, "");

        views.setTextViewText(R.id.change_label, r.getString(R.string.loading));

        // Replaces the widget's whole view set with this placeholder.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Restores settings only when the stored type matches the current type. A missing metal_type
     * reads as 341. On a mismatch the fields keep their defaults, but oldMetalID still names the
     * stored metal, so setPreferences drops the index entry of the previous combination.
     */
    private void getSavedData(int appWidgetId) {
        SharedPreferences prefs = getSharedPreferences("dradavex.android.widget.DradavexWidgetProvider", Context.MODE_PRIVATE);
        int oldMetalType = prefs.getInt("metal_type" + appWidgetId, Constants.TYPE_PRECIOUS_METALS);
        // Read before the type comparison so that oldMetalID is kept even when the type differs.
        oldMetalID = prefs.getInt("pref_metal" + appWidgetId, -1);

        if (oldMetalType == metalType) {
            metalID = oldMetalID;
            // A widget with no stored metal falls back to the first entry.
            if (metalID == -1) {
                metalID = 0;
            }
            // These defaults match the field initialisers (update 4, value 2, change 2), so a
            // partly saved widget looks like a fresh one.
            updateID = prefs.getInt("pref_update" + appWidgetId, 4);
            valueID = prefs.getInt("value_display" + appWidgetId, 2);
            changeID = prefs.getInt("change_display" + appWidgetId, 2);
            timeZoneID = prefs.getInt("time_zone" + appWidgetId, 0);
            metalCurrency = prefs.getInt("currency" + appWidgetId, 0);
            metalUnit = prefs.getInt("unit_measure" + appWidgetId, 0);
        }
    }

    /**
     * Stores every setting under a key suffixed with the widget id. It also keeps a reverse index
     * "NEW_ADDED_" plus storage key that maps to the widget id, which isAlreadyAdded and
     * getSimilarWidgetId read. Example: widget 7 moves from metal 0 to metal 2 with the same type,
     * unit and currency; the entry for metal 0 is removed and the entry for metal 2 is set to 7.
     */
    static void setPreferences(Context context, int appWidgetId, int metalID, int oldMetalID,
                int updateID, int changeID, int valueID, int timeZoneID,
                int metalType, int currency, int unit, boolean editMode) {
        SharedPreferences prefs = context.getSharedPreferences("dradavex.android.widget.DradavexWidgetProvider", Context.MODE_PRIVATE);
        // The previous type, unit and currency are read from the stored values with -1 defaults
        // before the editor is committed, so they still hold the pre-edit settings.
        int oldType = prefs.getInt("metal_type" + appWidgetId, -1);
        int oldUnit = prefs.getInt("unit_measure" + appWidgetId, -1);
        int oldCurrency = prefs.getInt("currency" + appWidgetId, -1);
        SharedPreferences.Editor prefsED = context.getSharedPreferences(
            "dradavex.android.widget.DradavexWidgetProvider", Context.MODE_PRIVATE).edit();

        prefsED.putInt("pref_metal" + appWidgetId, metalID);
        prefsED.putInt("pref_update" + appWidgetId, updateID);
        prefsED.putInt("change_display" + appWidgetId, changeID);
        prefsED.putInt("value_display" + appWidgetId, valueID);
        prefsED.putInt("time_zone" + appWidgetId, timeZoneID);
        prefsED.putInt("metal_type" + appWidgetId, metalType);
        prefsED.putInt("currency" + appWidgetId, currency);
        prefsED.putInt("unit_measure" + appWidgetId, unit);


        if (editMode) {
            // Only a change of combination touches the index; oldMetalID comes from the caller,
            // while the other old values come from preferences.
            if (oldType != metalType || oldMetalID != metalID
                || oldUnit != unit || oldCurrency != currency) {
                prefsED.remove("NEW_ADDED_"
                    + DataStorage.getStorageKey (oldType, oldMetalID, oldUnit, oldCurrency));

                {
                    // Analytics is sent only for an edit that changed the combination, and only
                    // when a tracking string is produced.
                    String trackingString = Tools.getTrackingString(context,
                        metalType, metalID, unit, currency, updateID, timeZoneID);

                    if (trackingString != null) {
                        FirebaseAnalyticsTracker.Companion.get(context)
                            .trackWidgetSettings(trackingString);
                    }
                }
            }
        }

        // Written on both add and edit, so the new combination always points at this widget.
        prefsED.putInt("NEW_ADDED_"
            + DataStorage.getStorageKey(metalType, metalID, unit, currency), appWidgetId);

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so later reads in this process see the new values.
        prefsED.apply();
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Context ctx = SettingsActivity.this;
            // A combination already held by another widget opens the dialog instead of saving.
            if (isAlreadyAdded(metalType, metalID, metalUnit, metalCurrency)) {
                    showDialog(ALREADY_ADDED_DIALOG_ID);
            }
            else {
                // Settings are stored before the widget is repainted and the service started.
                setPreferences(ctx, mAppWidgetId, metalID, oldMetalID,
                    updateID, changeID, valueID, timeZoneID, metalType, metalCurrency, metalUnit, editMode);
                // The factor of 60 * 1000 treats each updateArray entry as minutes; an entry of 15
                // gives 900000 ms.
                final int updateInterval = DradavexWidget.updateArray[updateID] * 60 * 1000;
                updateWidgetWithSelectedData(mAppWidgetId);
                DradavexWidget.startService(ctx, mAppWidgetId, metalID, updateInterval,
                        metalType, metalCurrency, metalUnit);
                // The widget host needs the widget id in an OK result to keep the placement; it is
                // set on the parent because this activity runs inside it.
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                getParent().setResult(RESULT_OK, resultValue);
                getParent().finish();
            }
        }
    };

    /**
     * Each call creates its own Timer and runs the fetch at once on that timer's thread, using the
     * ids current at the time of the call. The Timer is cancelled once the fetch reports.
     */
    private void fetchNewData() {
        final Timer sampleTimer = new Timer();
        FetchSampleData.FetchAllDataListener allDataListener =
            new FetchSampleData.FetchAllDataListener() {
                @Override
                public void updateCompleted(final int code) {
                    // The task runs once, so the timer is cancelled as soon as the fetch reports
                    // and its thread ends.
                    sampleTimer.cancel();
                    // error and the preview views are touched only on the UI thread.
                    SettingsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any code other than CODE_SUCCESS counts as an error.
                            if (code == FetchSampleData.FetchAllDataListener.CODE_SUCCESS) {
                                error = false;
                            }
                            else {
                                error = true;
                            }
                            // The redraw uses the current fields, not the ones this fetch was
                            // started with. A late result from an earlier selection therefore just
                            // redraws the current key.
                            populateSampleWidget();
                        }
                    });
                }
            };

        FetchSampleData sampleData = new FetchSampleData(this, metalID,
                metalType, metalUnit, metalCurrency, allDataListener);
        sampleTimer.schedule(sampleData, 0);
    }

    /**
     * Draws the preview from DataStorage for the current type, metal, unit and currency. The name,
     * flag and unit row depend on the type. Without cached data it shows loading or no_connection
     * on a neutral background. Otherwise it fills bid and ask by valueID, change and percent by
     * changeID, time and date by timeZoneID, and picks colours from the sign of the change.
     */
    private void populateSampleWidget() {
        MetalData md = DataStorage.getMetalData(
                DataStorage.getStorageKey(metalType, metalID, metalUnit, metalCurrency));
        unitLabel = findViewById(R.id.unitLabel);
        flagImage = findViewById(R.id.flagImage);
        Locales.getInstance().changeLocale(this);
        Resources r = getResources();
        String [] metals;

        if (metalType == Constants.TYPE_PRECIOUS_METALS) {
            metals = getResources().getStringArray(R.array.metals_array);
            unitLabel.setVisibility(View.VISIBLE);
            flagImage.setVisibility(View.VISIBLE);
            // Precious metals show the flag of the chosen currency; base metals always show
            // FLAGS[0].
            flagImage.setImageResource(Constants.FLAGS[metalCurrency]);
            unitLabel.setText(r.getStringArray(R.array.measure_unit_prec_metals)[metalUnit]);
        }
        else if (metalType == Constants.TYPE_BASE_METALS) {
            metals = getResources().getStringArray(R.array.base_metals_array);
            unitLabel.setVisibility(View.VISIBLE);
            flagImage.setVisibility(View.VISIBLE);
            flagImage.setImageResource(Constants.FLAGS[0]);
            unitLabel.setText(r.getStringArray(R.array.measure_unit_base_metals)[metalUnit]);
        }
        else {
            metals = getResources().getStringArray(R.array.oil_indices_array);
            unitLabel.setVisibility(View.INVISIBLE);
            flagImage.setVisibility(View.INVISIBLE);
        }
        metalName = findViewById(R.id.metalTextView);
        metalName.setText(metals[metalID]);

        bid = findViewById(R.id.bidTextView);
        ask = findViewById(R.id.askTextView);

        bidLabel = findViewById(R.id.bid_label);
        if (metalType == Constants.TYPE_INDICES) {
            if (metalID == 0) {
                bidLabel.setText(R.string.price_label);
            }
            else {
                bidLabel.setText(R.string.value_label);
            }
        }
        else {
            bidLabel.setText(R.string.bid_label);
        }

        askLabel = findViewById(R.id.ask_label);

        percent = findViewById(R.id.percentTextView);
        change = findViewById(R.id.changeTextView);
        changeLabel = findViewById(R.id.change_label);
        timeView = findViewById(R.id.timeTextView);
        dateView = findViewById(R.id.dateTextView);
        View icon = findViewById(R.id.icon);

        // Returns early so that nothing below reads the null data.
        if (md == null) {
            if (error) {
                changeLabel.setText(r.getString(R.string.no_connection));
            }
            else {
                changeLabel.setText(r.getString(R.string.loading));
            }
            change.setText("");
            percent.setText("");
            bid.setText("");
            bidLabel.setVisibility(View.INVISIBLE);
            ask.setText("");
            askLabel.setVisibility(View.INVISIBLE);
            bid.setText("");
            timeView.setText("");
            dateView.setText("");

            icon.setBackgroundResource(R.drawable.bg3_dradavex_android_widget);
            change.setTextColor(Color.BLACK);
            percent.setTextColor(Color.BLACK);

            return;
        }

        // 2: bid and ask, 0: only bid, 1: only ask
        if (valueID == 2) {
            findViewById(R.id.bid_label).setVisibility(View.VISIBLE);

            bid.setText(md.getBid());

            findViewById(R.id.ask_label).setVisibility(View.VISIBLE);

            ask.setText(md.getAsk());

        }
        else if (valueID == 0) {
            findViewById(R.id.bid_label).setVisibility(View.VISIBLE);

            bid.setText(md.getBid());

            findViewById(R.id.ask_label).setVisibility(View.INVISIBLE);

            ask.setText("");

        }
        else if (valueID == 1) {
            findViewById(R.id.bid_label).setVisibility(View.INVISIBLE);

            bid.setText("");

            findViewById(R.id.ask_label).setVisibility(View.VISIBLE);

            ask.setText(md.getAsk());

        }

        // 2: change and percent, 0: only change, 1: only percent
        if (error) {
            // A failed fetch overrides the change display even when older cached values exist.
            changeLabel.setText(r.getString(R.string.no_connection));
            change.setText("");
            percent.setText("");
        }
        else if (changeID == 2) {
            changeLabel.setText(r.getString(R.string.change_label));

            // A non-empty percent value p shows as " (p)" after the change; an empty one shows
            // nothing.
            if (!md.getPercentChange().equals("")) {
                percent.setText(" (" + md.getPercentChange() + ")");
            }
            else {
                percent.setText("");
            }

            change.setText(md.getChange());

        }
        else if (changeID == 0) {
            changeLabel.setText(r.getString(R.string.change_label));

            percent.setText("");

            change.setText(md.getChange());

        }
        else if (changeID == 1) {
            changeLabel.setText(r.getString(R.string.change_label));

            percent.setText(md.getPercentChange());

            change.setText("");

        }

        // Time zone 0 uses the device default, 1 uses New York and 2 uses GMT; the id is also
        // passed to the formatter.
        TimeZone timeZoneRef = TimeZone.getDefault();
        if (timeZoneID == 1) {
            timeZoneRef = TimeZone.getTimeZone("America/New_York");
        }
        else if (timeZoneID == 2) {
            timeZoneRef = TimeZone.getTimeZone("GMT");
        }
        timeView.setText(CustomDateFormater.formatTime(this, md.getUnprocessedDate(),
            timeZoneRef, timeZoneID));
        dateView.setText(CustomDateFormater.formatDate(this, md.getUnprocessedDate(),
            timeZoneRef, timeZoneID));

        // The change text must parse as a number; its sign picks the colours below.
        double chg = Double.parseDouble(md.getChange());

        // Chinese locales use red for rising and green for falling prices
        if (chg != 0.0 && !error) {
            // A positive change normally uses bg1 and its text colour, and a negative change uses
            // bg2 and the other colour; Chinese locales swap the two.
            if (chg > 0.0) {
                if (!isChinese()) {
                    icon.setBackgroundResource(R.drawable.bg1_dradavex_android_widget);
                    change.setTextColor(0xff045e04);
                    percent.setTextColor(0xff045e04);
                }
                else {
                    icon.setBackgroundResource(R.drawable.bg2_dradavex_android_widget);
                    change.setTextColor(0xffa30c28);
                    percent.setTextColor(0xffa30c28);
                }
            }
            else if (chg < 0.0) {
                if (!isChinese()) {
                    icon.setBackgroundResource(R.drawable.bg2_dradavex_android_widget);
                    change.setTextColor(0xffa30c28);
                    percent.setTextColor(0xffa30c28);
                }
                else {
                    icon.setBackgroundResource(R.drawable.bg1_dradavex_android_widget);
                    change.setTextColor(0xff045e04);
                    percent.setTextColor(0xff045e04);
                }
            }
        }
        else {
            // A zero change, or an error, gives the neutral background and black text.
            icon.setBackgroundResource(R.drawable.bg3_dradavex_android_widget);
            change.setTextColor(Color.BLACK);
            percent.setTextColor(Color.BLACK);
        }
    }

    private boolean isChinese() {
        Locale current = Locales.getInstance().getLocale(this);

        // Locale.equals needs an exact match, so only zh_TW and zh_CN count; plain "zh" or other
        // regions do not.
        return (current.equals(Locale.TRADITIONAL_CHINESE)
                || current.equals(Locale.SIMPLIFIED_CHINESE));
    }

    /**
     * In edit mode a duplicate is only an entry held by a different widget, so saving unchanged
     * settings passes. Example: editing widget 5, a key mapped to 5 gives false and one mapped to
     * 9 gives true. In add mode any entry blocks.
     */
    private boolean isAlreadyAdded(int type, int id, int unit, int currency) {
        SharedPreferences prefs = getSharedPreferences("dradavex.android.widget.DradavexWidgetProvider", Context.MODE_PRIVATE);

        if (editMode) {
            int earlier = prefs.getInt("NEW_ADDED_"
                + DataStorage.getStorageKey(type, id, unit, currency), -1);

            if (earlier != -1 && earlier != mAppWidgetId) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return prefs.getInt("NEW_ADDED_"
                + DataStorage.getStorageKey(type, id, unit, currency), -1) != -1;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog alert;

        switch (id) {
            case ALREADY_ADDED_DIALOG_ID:
                // Offers to edit the widget that already shows this combination.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.info);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setMessage(R.string.no_more_metals);

                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        // The id comes from the same index that isAlreadyAdded just found set, so
                        // here it names the other widget.
                        editOtherWidget(getSimilarWidgetId());
                        // Closes this configuration, whose result is still CANCELED, so the new
                        // placement is dropped.
                        getParent().finish();
                    }
                });

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                alert = builder.create();
                // Cancelling the dialog leaves the settings screen open with nothing saved.
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                });

                return alert;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Returns the widget id stored for the current combination, or -1 when none is stored.
     */
    private int getSimilarWidgetId() {
        SharedPreferences prefs = getSharedPreferences("dradavex.android.widget.DradavexWidgetProvider", Context.MODE_PRIVATE);

        return prefs.getInt("NEW_ADDED_"
            + DataStorage.getStorageKey(metalType, metalID, metalUnit, metalCurrency), -1);
    }

    /**
     * The parameter hides the field, so the edit screen opens for the given widget, not this one.
     */
    private void editOtherWidget(int mAppWidgetId) {
        Intent intent = new Intent(this, SettingsTabsActivity.class);

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        intent.putExtra("edit_mode", true);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A terms-declined result from a child activity closes the whole settings screen.
        if (resultCode == Constants.TERMS_DECLINED_VALUE) {
            getParent().finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
