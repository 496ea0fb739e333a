/*
 * Keeps a process-wide, in-memory cache of MetalData quotes keyed by strings. It also builds those
 * keys from category and index choices, so callers look up a quote with getStorageKey and then
 * getMetalData. The map is static and unsynchronized, and a key with no entry yields null.
 */
package dradavex.android.widget.data;

import java.util.HashMap;

import dradavex.android.widget.tools.Constants;

public class DataStorage {
	
	private static HashMap<String, MetalData> internalData = new HashMap<String, MetalData>();
	
	public static MetalData getMetalData(String key){
		return internalData.get(key);
	}
	
	public static void putMetalData(String key, MetalData metal){
		internalData.put(key, metal);
	}
	
	public static String getStorageKey(int category, int metalchoice, int unitchoice, int currencychoice){
		// Any index out of range for its category leaves this fallback, so all invalid selections
		// share one key.
		String storageKey = "no_key";
		if (category == Constants.TYPE_PRECIOUS_METALS){
			if (metalchoice >= 0 && metalchoice < Constants.PRECIOUS_METALS_CODES.length) {
				if (unitchoice >= 0 && unitchoice < Constants.PRECIOUS_UNIT_CODES.length) {
					if (currencychoice >= 0 && currencychoice < Constants.PRECIOUS_CURRENCY_CODES.length){
						// For example, indices 0, 0, 0 join the first metal, unit and currency
						// codes with underscores between them.
						storageKey = Constants.PRECIOUS_METALS_CODES[metalchoice] + "_" + Constants.PRECIOUS_UNIT_CODES[unitchoice] + 
								"_" + Constants.PRECIOUS_CURRENCY_CODES[currencychoice];	
					}
				}
			}
		}else if (category == Constants.TYPE_BASE_METALS){
			if (metalchoice >= 0 && metalchoice < Constants.BASE_METALS_CODES.length) {
				if (unitchoice >= 0 && unitchoice < Constants.BASE_UNIT_CODES.length) {
					storageKey = Constants.BASE_METALS_CODES[metalchoice] + "_" + Constants.BASE_UNIT_CODES[unitchoice]; 
				}
			}
		}else{
			// Any category other than the two metal types is read as an index list, keyed by metal
			// choice alone; unit and currency are ignored.
			if (metalchoice >= 0 && metalchoice < Constants.INDICES_CODES.length) {
				storageKey = Constants.INDICES_CODES[metalchoice];
			}
		}
		return storageKey;
	}

}
