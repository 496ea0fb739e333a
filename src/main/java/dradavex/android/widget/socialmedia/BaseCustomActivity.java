/*
 * Plain Activity base that routes onCreate and myNewMethod through a CustomActivityLogic helper.
 */
package dradavex.android.widget.socialmedia;

import android.app.Activity;
import android.os.Bundle;

public class BaseCustomActivity extends Activity implements CustomActivity {

	private CustomActivityLogic logic = new CustomActivityLogic();
	
	public void myNewMethod(){
		logic.myNewMethod(this);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The helper calls back onCreateSuper, which is empty here, so the real super.onCreate
		// happens on the next line.
		logic.onCreate(this, savedInstanceState);
		super.onCreate(savedInstanceState);
	}


	@Override
	public void onCreateSuper(Bundle savedInstanceState) {
		
		
	}
	
	public void someMethod() {
		
		
		
	}

}
