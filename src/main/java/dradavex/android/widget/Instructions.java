/*
 * Lets the user pick the interface language from a spinner and applies it to this screen and every
 * widget. onCreate fills the spinner from a resource array and preselects the current locale. OK
 * saves the code for the selected position, reapplies the locale, refreshes all widgets and
 * closes. Each onResume shows the first-run terms screen while acceptance is not stored, and a
 * declined result closes this screen.
 */
package dradavex.android.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Locale;

import dradavex.android.widget.config.ConfigData;
import dradavex.android.widget.tools.Constants;
import dradavex.android.widget.tools.Locales;
import dradavex.android.widget.tools.OrangeButton;

public class Instructions extends Activity {
    private Spinner languageSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Locales.getInstance().changeLocale(this);
        setContentView(R.layout.instructions);
        // -1 means no particular widget; a true result closes this screen.
        if (ConfigData.getInstance(this).checkUpdateOrNotification(this, -1)) {
            finish();
        }
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.languages_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        languageSpinner = findViewById(R.id.languageSpinner);
        languageSpinner.setAdapter(adapter);
        languageSpinner.setSelection(getSelectedLanguageIndex());

        OrangeButton okButton = findViewById(R.id.button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Locales.getInstance().saveSelectedLocaleCode(Instructions.this,
                        getSelectedLanguageCode(languageSpinner.getSelectedItemPosition()));
                Locales.getInstance().changeLocale(Instructions.this);
                DradavexWidget.refreshAllWidgets(Instructions.this, null);
                finish();
            }
        });
    }

    /**
     * The index must match the order of R.array.languages_array and getSelectedLanguageCode: 0
     * English, 1 French, 2 simplified Chinese, 3 traditional Chinese. Any other locale selects 0,
     * including a French regional variant such as fr-CA, since it does not equal Locale.FRENCH.
     */
    private int getSelectedLanguageIndex() {
        Locale locale = Locales.getInstance().getLocale(this);
        if (locale.equals(Locale.FRENCH)) {
            return 1;
        } else if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
            return 3;
        } else if (locale.equals(Locale.SIMPLIFIED_CHINESE)) {
            return 2;
        }
        return 0;
    }

    /**
     * Inverse of getSelectedLanguageIndex. A position outside 0 to 3, such as -1 when nothing is
     * selected, falls back to "en".
     */
    private String getSelectedLanguageCode(int selectedItemPosition) {
        switch (selectedItemPosition) {
            case 0:
                return "en";
            case 1:
                return "fr";
            case 2:
                return "zh-CN";
            case 3:
                return "zh-TW";
        }
        return "en";
    }
    @Override
    protected void onResume() {
        // Checked on every resume instead of once in onCreate, so the terms screen appears
        // whenever acceptance has not yet been stored.
        if (!TermsAndConds.getTermsAndConditionsAccepted(this)) {
            Intent configIntent = new Intent(this, FirstTimeTermsAndConds.class);
            startActivityForResult(configIntent, 1);
        }
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked; request code 1 is the only one this activity uses.
        if (resultCode == Constants.TERMS_DECLINED_VALUE) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
