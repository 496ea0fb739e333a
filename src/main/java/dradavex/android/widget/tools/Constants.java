/*
 * Collects the constants shared across the widget code: preference and extra keys, three numeric
 * widget type ids, request query templates, and code tables for symbols, units, currencies and
 * flags. Tools.getTrackingString compares against the type ids and picks units and currencies from
 * these tables by index. CustomDateFormater parses every server timestamp with the first supported
 * date format. Reordering or trimming a table changes what those indices select.
 */
package dradavex.android.widget.tools;

import dradavex.android.widget.R;

public class Constants {
	public static final String DEFAULT_DATA_URL = "https://data.example/";
	
	//shared preferences
	public static final String TERM_ACCEPTED = "terms_accepted";
	public static final String CHANGE_DISPLAY = "change_display";
	public static final String PRICE_DISPLAY = "price_display";
	public static final String TIME_ZONE = "time_zone";
	public static final String EDIT_MODE = "edit_mode";
	/**
	 * A key built with NEW_ADDED_PREFIX does not start with ADDED_PREFIX, so a startsWith test for
	 * one prefix never matches keys made with the other.
	 */
	public static final String ADDED_PREFIX = "ADDED_";
	public static final String NEW_ADDED_PREFIX = "NEW_ADDED_";
	public static final String WIDGET_ID = "widget_id";
	public static final String TAB_TAG_PRECIOUS_METALS = "precious_metals"; 
	public static final String TAB_TAG_BASE_METALS = "base_metals";
	public static final String TAB_TAG_INDICES = "indices";
	public static final String COMMAND_TYPE_SCHEDULE = "schedule";
	public static final String COMMAND_TYPE_CANCEL = "cancel";
	public static final String COMMAND_TYPE = "command_type";
	public static final String UPDATE_PERIOD = "update_period";
	public static final String METAL_CURRENCY = "metal_currency";
	public static final String METAL_UNIT = "metal_unit";
	public static final String METAL_ID = "metal_id";
	public static final String METAL_TYPE = "metal_type";	
	public static final int TERMS_DECLINED_VALUE = 102;
	public static final int TERMS_ACCEPTED_VALUE = 85;
	public static final String FLAG_SETTINGS_TAB_TYPE = "settingsType";
	public static final String KEY_SAVE_RATING_BAR_VALUE = "KEY_SAVE_RATING_BAR_VALUE";
	public static final String GA_EVENT_CATEGORY = "UI_1.5.0";
	public static final String GA_EVENT_ADD = "_add";
	public static final String GA_EVENT_REMOVE = "_remove";
	public static final String GA_EVENT_START = "start";
	public static final String GA_EVENT_REFRESH = "_refresh";
	public static final String GA_EVENT_EXIT = "exit";
	
	/**
	 * The three type ids only need to differ from each other; Tools.getTrackingString tests for
	 * base and precious metals and treats any other value, not just TYPE_INDICES, as indices.
	 */
	public static final int TYPE_PRECIOUS_METALS = 341;
	public static final int TYPE_INDICES = 853;
	public static final int TYPE_BASE_METALS = 597;
	
	/**
	 * These are format templates whose %s slots are filled left to right, here as symbol, unit,
	 * currency, so String.format(PRECIOUS_METALS_SUFIX, "AU", "ounce", "USD") ends in
	 * &symbol=AU&unit=ounce&currency=USD.
	 */
	public static final String PRECIOUS_METALS_SUFIX = "getPM?apikey=YOUR_API_KEY&symbol=%s&unit=%s&currency=%s";
	public static final String OIL_INDICES_SUFIX = "getValue?apikey=YOUR_API_KEY&symbol=%s";
	public static final String BASE_METALS_SUFIX = "getBM?apikey=YOUR_API_KEY&symbol=%s&unit=%s";
	
	public static final String NA = "N/A";
	
	
	public static final String[] PRECIOUS_METALS_CODES = new String[] {
		"AU", // Gold
		"AG", // Silver
		"PT", // Platinum
		"PD", // Palladium
		"RH" // Rhodium
	};
	
	public static final String[] BASE_METALS_CODES = new String[] {
		"CU", //Copper
		"NI", //Nickel
		"AL", //Aluminum Base Price
		"ZN", //Zinc 
		"PB", //Lead 
		"UR"  //Uranium
	};
	
	public static final String[] INDICES_CODES = new String[] {
		"CL", //Crude Oil 
		"DJI", //DJIA
		"IXIC",//NASDAQ
		"SPX",  //S&P 500 
		"USDX", //US Dollar Index
		"NYA", //NYSE Composite
		"GSPTSE",//Toronto Composite 
		"N225",  //Nikkei 225
		"XAU",  //The Philadelphia Gold and Silver Index	
		"HUI",  //NYSE Arca Gold BUGS Index	
		"GOX",  //CBOE Gold	
		"JGLDX",//S&P/TOCOM Gold Index	
		"SPTTGD", //S&P GSCI Gold Index	
		"GFMS",
	};
	
	public static final String[] PRECIOUS_UNIT_CODES = new String[] {
		"ounce",
		"gram",
		"kilo"
	};
	
	public static final String[] BASE_UNIT_CODES = new String[] {
		"pound",
		"kilo",
		"tonne"
	};
	
	/**
	 * Holds fourteen codes in the same country order as FLAGS, so one index selects both a
	 * currency and its flag; Tools lowercases the code it picks.
	 */
	public static final String[] PRECIOUS_CURRENCY_CODES = new String[] {
		"USD",
		"CAD",
		"INR",
		"AUD",
		"EUR",
		"GBP",
		"JPY",
		"CHF",
		"ZAR",
		"CNY",
		"BRL",
		"MXN",
		"HKD",
		"RUB"
	};
	
	/**
	 * Only entry 0 is read, by both CustomDateFormater methods; H accepts a one- or two-digit hour
	 * from 0 to 23.
	 */
	public static final String[] DATE_FORMATS_SUPPORTED = new String[] {
		"yyyy-MM-dd H:mm:ss",
		
	};
	
	
	public static int[] FLAGS = {R.drawable.us, R.drawable.ca,  // US, Canada
		R.drawable.in, R.drawable.au,  // india, australia
		R.drawable.eu, R.drawable.uk,  // eu, uk
		R.drawable.jp, R.drawable.ch,  // Japan, Switzerland
		R.drawable.za, R.drawable.cn,  // South Africa, China
		R.drawable.br, R.drawable.mx,   // Brazil, Mexico
		R.drawable.hk, R.drawable.ru};  // Hong Kong, Russia
	
	public static float mRating = -1;
}
