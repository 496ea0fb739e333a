/*
 * Declares a single callback, methodThree, that receives a FragmentManager.
 */
package dradavex.android.widget.socialmedia;

import androidx.fragment.app.FragmentManager;

public interface BaseActivityBetaI {

	
	
	public void methodThree(FragmentManager fm);
	
}
