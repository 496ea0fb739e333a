/*
 * Decides the app's display locale. A language code saved in a private preferences file wins;
 * without one, the system locale is narrowed to English, French or one of the two Chinese locales.
 * All state lives in those preferences except oldDefault, which ScreenOnReceiver compares with the
 * system default on configuration changes. changeLocale pushes the result into the Resources
 * configuration, so it must run after saveSelectedLocaleCode for a new choice to show.
 */
package dradavex.android.widget.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

public class Locales {
	private Locales() {}
	private static Locales INSTANCE;
	public static final String ENGLISH_CODE = "en";
	public static final String FRENCH_CODE = "fr";
	public static final String TRAD_CHINESE_CODE = "zh-TW";
	public static final String SIMPL_CHINESE_CODE = "zh-CN";
	
	/**
	 * This default is returned when no code is stored, and it means the app follows the system
	 * locale.
	 */
	private static final String NO_LANG_SETTINGS = "<no.lang.settings>";
	private static final String LOCALE_KEY = "selected.language.key";
	private static final String LANGUAGE_PROPS = "selected.language.props"; 
	public static Locale oldDefault;

	public static Locales getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new Locales(); 
		}
		return INSTANCE;
	}
	
	public Locale getLocale(Context ctx) {
		return getSavedLocale(ctx);
	}
	
	public static Locale getSavedLocale(Context ctx) {
		String selectedLang = readSelectedLocaleCode(ctx);
		
		Locale loc = null;
		if (selectedLang.equals(NO_LANG_SETTINGS)) {
			loc = getSystemLocale();
		} else {
			if (selectedLang.equals(ENGLISH_CODE)) {
				loc = Locale.ENGLISH;
			} else if (selectedLang.equals(FRENCH_CODE)) {
				loc = Locale.FRENCH;
			} else if (selectedLang.equals(TRAD_CHINESE_CODE)) {
				loc = Locale.TRADITIONAL_CHINESE;
			} else if (selectedLang.equals(SIMPL_CHINESE_CODE)) {
				loc = Locale.SIMPLIFIED_CHINESE;
			} else {
				// Any other stored code, such as "de", falls back to English.
				loc = Locale.ENGLISH;
			}
		}
		return loc;
	}

	private static Locale getSystemLocale() {
		Locale systemLocale = Locale.getDefault();
		// Any French locale, such as fr_FR or fr_CA, maps to Locale.FRENCH.
		if (systemLocale.getLanguage().equals(Locale.FRENCH.getLanguage())) {
			systemLocale = Locale.FRENCH;
		} else if (!systemLocale.equals(Locale.TRADITIONAL_CHINESE)  && !systemLocale.equals(Locale.SIMPLIFIED_CHINESE)) {
			systemLocale = Locale.ENGLISH;
		}
		return systemLocale;
	}
	
	private static String readSelectedLocaleCode(Context ctx) {
		SharedPreferences sharedPreferences = ctx.getSharedPreferences(LANGUAGE_PROPS, Context.MODE_PRIVATE);
		return sharedPreferences.getString(LOCALE_KEY, NO_LANG_SETTINGS);
	}
	
	public void saveSelectedLocaleCode(Context ctx, String code) {
		SharedPreferences.Editor editor = ctx.getSharedPreferences(LANGUAGE_PROPS, Context.MODE_PRIVATE).edit();
		editor.putString(LOCALE_KEY, code);
		// commit writes synchronously, so the next getLocale call already sees the new code.
		editor.commit();
	}
	
	public void changeLocale(Context ctx) {
		Resources res = ctx.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		
		conf.locale = getLocale(ctx);
		res.updateConfiguration(conf, dm);
	}
	
	public boolean isLanguageSetByUser(Context ctx) {
		SharedPreferences sharedPreferences = ctx.getSharedPreferences(LANGUAGE_PROPS, Context.MODE_PRIVATE);
		String langCode = sharedPreferences.getString(LOCALE_KEY, NO_LANG_SETTINGS);
		// Returns true for any stored code, even one that getSavedLocale maps to English by
		// fallback.
		return !langCode.equals(NO_LANG_SETTINGS);
	}
}
