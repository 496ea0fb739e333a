/*
 * FragmentActivity base whose onCreate is routed through CustomActivityLogic, which calls back
 * onCreateSuper to reach FragmentActivity.onCreate.
 */
package dradavex.android.widget.socialmedia;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class BaseCustomFragmentActivity extends FragmentActivity implements CustomActivity {

	private CustomActivityLogic logic = new CustomActivityLogic();
	
	public void myNewMethod(){
		logic.myNewMethod(this);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logic.onCreate(this,savedInstanceState);
	}


	@Override
	public void onCreateSuper(Bundle savedInstanceState) {
		
		// This is the only place super.onCreate runs for this class; Android throws if an
		// activity's onCreate never reaches it.
		super.onCreate(savedInstanceState);
		
	}


	@Override
	public void someMethod() {
		
		
	}
	

}
