/*
 * Holds create-time logic shared by both base activities: onCreate forwards to the given
 * activity's onCreateSuper, and myNewMethod does nothing.
 */
package dradavex.android.widget.socialmedia;

import android.app.Activity;
import android.os.Bundle;

public class CustomActivityLogic extends Activity{

	public void myNewMethod(CustomActivity activity){
		
		
	}
	
	
	public void onCreate(CustomActivity activity, Bundle savedInstanceState) {
		activity.onCreateSuper(savedInstanceState);
		
	}
}
