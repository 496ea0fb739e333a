/*
 * Button that restyles itself in each constructor: it swaps in the orange_button drawable,
 * multiplies that drawable's colors by a fixed ARGB value and sets black text. The styling runs
 * after super, so a background or text color given in XML attributes or a style is overwritten.
 */
package dradavex.android.widget.tools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.Button;

import dradavex.android.widget.R;

public class OrangeButton extends Button {
	
	public OrangeButton(Context context) {
		super(context);
		this.setBackgroundResource(R.drawable.orange_button);
		this.getBackground().setColorFilter(0xffe5b53b, PorterDuff.Mode.MULTIPLY);
		this.setTextColor(Color.BLACK);
	}

	public OrangeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setBackgroundResource(R.drawable.orange_button);
		this.getBackground().setColorFilter(0xffe5b53b, PorterDuff.Mode.MULTIPLY);
		this.setTextColor(Color.BLACK);
	}

	public OrangeButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setBackgroundResource(R.drawable.orange_button);
		this.getBackground().setColorFilter(0xffe5b53b, PorterDuff.Mode.MULTIPLY);
		this.setTextColor(Color.BLACK);
	}

}
