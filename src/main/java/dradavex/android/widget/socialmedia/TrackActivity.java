/*
 * Declares the same two methods as CustomActivity, someMethod and onCreateSuper, with identical
 * signatures.
 */
package dradavex.android.widget.socialmedia;

import android.os.Bundle;

public interface TrackActivity {


	public void someMethod();

	public void onCreateSuper(Bundle savedInstanceState);
	
}
