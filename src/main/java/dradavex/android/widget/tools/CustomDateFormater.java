/*
 * Turns a server timestamp into a display date or time. The text is parsed with the first
 * supported format as New York wall-clock time, then printed in the caller's time zone with a
 * pattern string resource. The _zh pattern is used when the saved app locale is simplified or
 * traditional Chinese. Both methods return null when parsing fails.
 */
package dradavex.android.widget.tools;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import dradavex.android.widget.R;

public class CustomDateFormater {

	public static String formatDate(Context context, String serverDate, TimeZone timeZone, int offsetGMT) {
		String patern = context.getString(R.string.day_patern);
		if (Locales.getInstance().getLocale(context).equals(Locale.SIMPLIFIED_CHINESE) ||
				Locales.getInstance().getLocale(context).equals(Locale.TRADITIONAL_CHINESE)) {
			patern = context.getString(R.string.day_patern_zh);
		}
		SimpleDateFormat formatter = new SimpleDateFormat(patern, Locales.getInstance().getLocale(context));
		String formatedDate = null;
		try {
			SimpleDateFormat serverFormat = new SimpleDateFormat(Constants.DATE_FORMATS_SUPPORTED[0], Locale.US);
			// This is the zone of the incoming text; with the formatter set to timeZone below,
			// 10:00:00 parsed during New York standard time (UTC-5) prints as 15:00 when timeZone
			// is GMT.
			serverFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));

			Date parsedDate = serverFormat.parse(serverDate);
			formatter.setTimeZone(timeZone);
			formatedDate = formatter.format(parsedDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return formatedDate;
	}

	public static String formatTime(Context context, String serverDate, TimeZone timeZone, int offsetGMT) {
		String patern = context.getString(R.string.time_patern);
		if (Locales.getInstance().getLocale(context).equals(Locale.SIMPLIFIED_CHINESE) ||
				Locales.getInstance().getLocale(context).equals(Locale.TRADITIONAL_CHINESE)) {
			patern = context.getString(R.string.time_patern_zh);
		}
		SimpleDateFormat formatter = new SimpleDateFormat(patern, Locales.getInstance().getLocale(context));
		String formatedDate = null;
		try {
			SimpleDateFormat serverFormat = new SimpleDateFormat(Constants.DATE_FORMATS_SUPPORTED[0], Locale.US);
			serverFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));

			Date parsedDate = serverFormat.parse(serverDate);
			formatter.setTimeZone(timeZone);
			formatedDate = formatter.format(parsedDate);
			// offsetGMT acts only as a switch for the suffix, which is added just for the GMT and
			// New York zones; other zones get none.
			if (offsetGMT != 0) {
				if (timeZone.equals(TimeZone.getTimeZone("GMT"))) {
					formatedDate = formatedDate + " GMT";
				} else if (timeZone.equals(TimeZone.getTimeZone("America/New_York"))) {
					formatedDate = formatedDate + " EST";
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return formatedDate;
	}
}
