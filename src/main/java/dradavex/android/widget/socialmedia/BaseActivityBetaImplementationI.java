/*
 * Declares getFM for exposing a FragmentManager, and a methodThree taking that manager plus a
 * View.
 */
package dradavex.android.widget.socialmedia;

import android.view.View;

import androidx.fragment.app.FragmentManager;

public interface BaseActivityBetaImplementationI {

	public FragmentManager getFM();

	public void methodThree(FragmentManager methodThree, final View LL2);

}
