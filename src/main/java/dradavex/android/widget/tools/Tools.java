/*
 * Builds a tracking label for a widget's settings from untranslated resource arrays and the
 * Constants code tables. Every index is range-checked before use, and any out-of-range value makes
 * getTrackingString return null. The parts are then joined with underscores behind a prefix chosen
 * by type.
 */
package dradavex.android.widget.tools;

import android.content.Context;

import dradavex.android.widget.R;

public class Tools {

	public static String getTrackingString(Context context, int type, int metalIndex, int unitIndex, int currencyIndex, int updateIndex, int timeZoneIndex) {
		
		// The update and time-zone indices are checked for every type, before the type branch.
		if (updateIndex < 0 || updateIndex >= context.getResources().getStringArray(R.array.update_time_not_translated).length) {
			return null;
		}
		 String updateValue = context.getResources().getStringArray(R.array.update_time_not_translated)[updateIndex];
		
		if (timeZoneIndex < 0 || timeZoneIndex >= context.getResources().getStringArray(R.array.time_zone_not_translated).length) {
			return null;
		}
		 String timeZone = context.getResources().getStringArray(R.array.time_zone_not_translated)[timeZoneIndex];
		
		 String metalName;
		 String trackingString;
		 if (type == Constants.TYPE_BASE_METALS) {
			if (metalIndex < 0 || metalIndex >= context.getResources().getStringArray(R.array.base_metals_array_not_translated).length || unitIndex < 0
					|| unitIndex >= Constants.BASE_UNIT_CODES.length) {
	            return null;
			}
			metalName = context.getResources().getStringArray(R.array.base_metals_array_not_translated)[metalIndex];
			
			String unit = Constants.BASE_UNIT_CODES[unitIndex];
			 
			 // With unitIndex 2 this gives BM_<metal>_tonne_<update>_<zone>; currencyIndex is
			 // ignored for base metals.
			 trackingString = "BM_" + metalName + "_" + unit + "_" + updateValue + "_" + timeZone;
		} else if (type == Constants.TYPE_PRECIOUS_METALS) {
			if (metalIndex < 0 || metalIndex >= context.getResources().getStringArray(R.array.metals_array_not_translated).length
						|| unitIndex < 0 || unitIndex >= Constants.PRECIOUS_UNIT_CODES.length
						|| currencyIndex < 0 || currencyIndex >= Constants.PRECIOUS_CURRENCY_CODES.length) {
	            return null;
			}
			metalName = context.getResources().getStringArray(R.array.metals_array_not_translated)[metalIndex];
		
			String unit = Constants.PRECIOUS_UNIT_CODES[unitIndex];
			// currencyIndex 4 yields "eur", which is placed before the unit:
			// PM_<metal>_eur_ounce_<update>_<zone> when unitIndex is 0.
			String currency = Constants.PRECIOUS_CURRENCY_CODES[currencyIndex].toLowerCase();
			 
			 trackingString = "PM_" + metalName + "_" + currency + "_" +
					 unit +"_" + updateValue + "_"+ timeZone;
		} else {
			//indices
			if (metalIndex < 0 || metalIndex >= context.getResources().getStringArray(R.array.oil_indices_array_not_translated).length) {
	            return null;
			}
			// This branch is reached by any type other than base or precious metals; unitIndex and
			// currencyIndex are not used.
			metalName = context.getResources().getStringArray(R.array.oil_indices_array_not_translated)[metalIndex];
			
			 trackingString = "INDX_" + metalName + "_" + updateValue + "_" + timeZone;
		}
		 return trackingString;
	}

}
