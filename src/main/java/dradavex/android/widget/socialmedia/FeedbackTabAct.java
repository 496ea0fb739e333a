/*
 * Lets the user pick a feedback category, write a message and an optional email, and send them to
 * a server. A send starts from the button or the keyboard's send action and must pass
 * NetworkUtil.validateEmail, then sendFeedback's own checks. sendFeedback then builds a request
 * URL from a string-resource template and hands it to FeedbackSendTask. The task shows a progress
 * dialog, performs the request off the main thread and reports success or failure in a dialog. The
 * message draft is saved to preferences in onPause and restored in onResume.
 */
package dradavex.android.widget.socialmedia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import dradavex.android.widget.R;
import dradavex.android.widget.communication.ServerClient;
import dradavex.android.widget.tools.NetworkUtil;

/************************************************
 * Activity for sending feedback
 *
 ************************************************/

public class FeedbackTabAct extends Activity implements View.OnClickListener{

	private Button sendBtn;
	private String messageBoxText = "";
	private EditText emailET;
	private EditText messageET;
	private Spinner categorySpnr;
	private String[] feedbackSuggestionList;
	/**
	 * Created by FeedbackSendTask before each send; onPause cancels and clears it if it is still
	 * showing.
	 */
	private ProgressDialog dialog;
	private SharedPreferences feedbackPreferences;
	private SharedPreferences.Editor preferenceEditor;
	/**
	 * Built once in onCreate and reused for every failure path: offline, a null during URL
	 * building, or an unsuccessful request.
	 */
	private AlertDialog.Builder notSentDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		sendBtn = findViewById(R.id.feedback_send_btn);
		emailET = findViewById(R.id.feedback_getemailid);
		messageET = findViewById(R.id.feedback_getmessage);
		categorySpnr = findViewById(R.id.feedback_selectcategory);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		notSentDialog = new AlertDialog.Builder(this)
		.setIcon(R.drawable.dradavex_icon)
		.setMessage(R.string.your_message_could_not_be_sent)
		.setCancelable(true)
		.setNeutralButton(android.R.string.ok, null);
		
		feedbackPreferences = getSharedPreferences("feedbackPrefernces", Context.MODE_PRIVATE);
		preferenceEditor = feedbackPreferences.edit();
		
		sendBtn.setOnClickListener(this);
		feedbackSuggestionList = getResources().getStringArray(R.array.feedback_suggestions_list);
	    ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, feedbackSuggestionList);
	    adapter.setDropDownViewResource(R.layout.feedback_cat_spinner_row);
	    categorySpnr.setAdapter(adapter);
	    
	    messageET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId,
	                KeyEvent event) {
	            boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_SEND) {
	            	if (NetworkUtil.validateEmail(emailET, getString(R.string.lbl_null_value), getString(R.string.lbl_invalid_value))){
	            		sendFeedback();
	            	}
	                // Returning false even after sending lets the editor's default handling of the
	                // action still run.
	                handled = false;
	            }
	            return handled;
	        }
	    });
	}
	
	private void sendFeedback(){
		
		//Hide the soft keyboard.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
		imm.hideSoftInputFromWindow(emailET.getWindowToken(), 0);
		
		// The checks below form an else-if chain, so at most one problem is reported per attempt,
		// in this order: email shape, category, message.
		boolean conditionsOK = true;
		String emailid = emailET.getText().toString();
		String message = "";
		try {
			// Length checks below measure the encoded text, so "hi there" counts as 8 characters
			// ("hi+there").
			message = URLEncoder.encode(messageET.getText().toString(),"UTF-8");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		String dialogMessage = "";
		
		// An empty email becomes "anonymous" only when the encoded message is longer than 5
		// characters; that branch ends the chain, so the category is not checked then.
		if (emailid.equals("") && message.length() > 5){
			emailid = "anonymous";
		}else if (emailid.length() > 5 &&
				(emailid.indexOf('@') == -1 ||
					emailid.indexOf('@') == 0 ||
					emailid.indexOf('.') == -1 ||
					emailid.substring(emailid.lastIndexOf('.')).length() < 2 ||
					emailid.lastIndexOf('@') > emailid.lastIndexOf('.') ||
					emailid.substring(emailid.lastIndexOf('@'), emailid.lastIndexOf('.')).length() < 2 ||
					emailid.contains(" "))){
			conditionsOK = false;
			dialogMessage += getString(R.string.please_enter_a_valid_email_address_) + " ";
		}else if (categorySpnr.getSelectedItemPosition() == 0){
			conditionsOK = false;
			dialogMessage += getString(R.string.feedback_no_category_warning) + " ";
		}else if (message == null || message.length() < 1){
			conditionsOK = false;
			dialogMessage += getString(R.string.please_add_a_message) + " ";
		}
		
        if (conditionsOK) {
        	if (NetworkUtil.getConnectivityStatus(FeedbackTabAct.this) != NetworkUtil.TYPE_NOT_CONNECTED) {
        		try{
					// The template's MESSAGE, EMAIL and NUMBER placeholders are filled in that
					// order; the message is already URL-encoded, and the email is encoded with
					// Uri.encode.
					String sendUrl = getString(R.string.feedback_mailrequestUrl);
					String sendURL = sendUrl.replace("MESSAGE", message);
					String emailURL = sendURL.replace("EMAIL", Uri.encode(emailid));
					// The server topic is the spinner position plus 11, so position 2 sends "13";
					// position 0 can only arrive through the anonymous-email branch, giving "11".
					String topic = "" + (categorySpnr.getSelectedItemPosition() + 11);
					sendUrl = emailURL.replace("NUMBER", topic);

					// Runs asynchronously; the result is handled in
					// FeedbackSendTask.onPostExecute.
					new FeedbackSendTask().execute(sendUrl);
					
				}catch(NullPointerException e){
					notSentDialog.show();
					e.printStackTrace();
				}
            }else{
            	notSentDialog.show();
            }
        }else{
        	
        	// Shows the single validation message collected above.
        	AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setIcon(R.drawable.dradavex_icon)
			.setMessage(dialogMessage)
			.setCancelable(true)
			.setNeutralButton(android.R.string.ok, null);
			AlertDialog alert = builder.create();
			alert.show();
			
        }
	}
	
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.feedback_send_btn){
			if (NetworkUtil.validateEmail(emailET, getString(R.string.lbl_null_value), getString(R.string.lbl_invalid_value))){
				sendFeedback();
			}
        }
	}
	
	@Override
	protected void onPause() {
		if (dialog != null){
			if (dialog.isShowing()) {
				dialog.cancel();
				dialog = null;
		 	}
		}
		// commit writes synchronously before the pause completes, and onResume reads this same key
		// back.
		preferenceEditor.putString("messageBoxText", messageET.getText().toString());
		preferenceEditor.commit();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Restores whatever onPause stored, or an empty string if nothing has been saved yet.
		messageBoxText = feedbackPreferences.getString("messageBoxText", ""); 
		messageET.setText(messageBoxText);
		super.onResume();
	}
    
    
    /**
     * Takes the finished request URL as its only parameter and yields whether the server reported
     * success.
     */
    class FeedbackSendTask extends AsyncTask<String, String, Boolean> {
		@Override
		protected void onPreExecute() {
			// Assigned to the activity field so that onPause can cancel it.
			dialog = new ProgressDialog(FeedbackTabAct.this);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// execute() blocks on this background thread; an IOException is treated the same
				// as an unsuccessful response.
				return ServerClient.INSTANCE.getServerApi().sendFeedback(params[0]).execute().isSuccessful();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		
		
		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog may already have been cancelled and cleared by onPause, hence the null
			// check.
			if (dialog != null){
				if (dialog.isShowing()) {
					dialog.cancel();
			 	}
			}
			if (result) {
				new AlertDialog.Builder(FeedbackTabAct.this)
				.setIcon(R.drawable.dradavex_icon)
				.setMessage(R.string.your_message_has_been_sent_thank_you_)
				.setCancelable(true)
				.setNeutralButton(android.R.string.ok, null)
				.show();
				
				// Clearing the field means the next onPause saves an empty draft, so a sent
				// message is not restored.
				messageET.setText("");

			} else {
				notSentDialog.show();
			}
			super.onPostExecute(result);
		}
	}
	
	
}
