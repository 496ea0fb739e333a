/*
 * Holds one quote's code, bid, ask, change, percent change and raw date strings, with getters and
 * no setters; the constructor adds a sign to positive change values.
 */
package dradavex.android.widget.data;

public class MetalData {
	
	private String metalCode, bid, ask, change, percentChange, unprocessedDate;
	
	public MetalData(String metalCode, String bid, String ask, String change, String percentChange, String unprocessedDate){
		super();
		this.metalCode = metalCode;
		this.bid = bid;
		this.ask = ask;
		this.change = change;
		this.percentChange = percentChange;
		this.unprocessedDate = unprocessedDate;
		
		// Prefixes "+" unless the value already has a sign or is exactly "0.00" or "0.0000":
		// "1.25" becomes "+1.25", and "0.0" becomes "+0.0". A null change field throws here.
		if (!this.change.contains("-") && !this.change.contains("+") && !this.change.equals("0.00") && !this.change.equals("0.0000"))
			this.change = "+" + this.change;
		if (!this.percentChange.contains("-") && !this.percentChange.contains("+") && !this.percentChange.equals("0.00") && !this.percentChange.equals("0.0000"))
			this.percentChange = "+" + this.percentChange;
	}
	
	public String getMetalCode(){ return this.metalCode; }
	
	public String getBid(){ return this.bid; }
	
	public String getAsk(){ return this.ask; }
	
	public String getChange(){ return this.change; }
	
	public String getPercentChange(){ return this.percentChange; }
	
	public String getUnprocessedDate(){ return this.unprocessedDate; }
	
}
