/*
 * Callback contract through which CustomActivityLogic reaches an activity's superclass onCreate.
 */
package dradavex.android.widget.socialmedia;

import android.os.Bundle;

public interface CustomActivity {
	
	public void someMethod();
	
	public void onCreateSuper(Bundle savedInstanceState);
	
}
