package dradavex.android.widget.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.Toast;

import dradavex.android.widget.R;

public class NetworkUtil {

	public static final int TYPE_NOT_CONNECTED = 0;
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_MOBILE = 2;

	/**
	 * TYPE_NOT_CONNECTED without a connected network, TYPE_WIFI on Wi-Fi, TYPE_MOBILE on any other
	 * connected network.
	 */
	public static int getConnectivityStatus(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conMgr.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return TYPE_NOT_CONNECTED;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? TYPE_WIFI : TYPE_MOBILE;
	}

	/**
	 * Shows the no-connection message: a dialog over an activity, a toast from any other context,
	 * which has no window to hold a dialog.
	 */
	public static void showDialog(Context context) {
		if (context instanceof Activity) {
			new AlertDialog.Builder(context)
					.setMessage(R.string.no_connection)
					.setNeutralButton(android.R.string.ok, null)
					.show();
		} else {
			Toast.makeText(context, R.string.no_connection, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * An empty address passes, since feedback may be sent anonymously, and shows emptyMessage on
	 * the field; a malformed one fails and shows invalidMessage.
	 */
	public static boolean validateEmail(EditText field, String emptyMessage, String invalidMessage) {
		String email = field.getText().toString().trim();
		if (email.isEmpty()) {
			field.setError(emptyMessage);
			return true;
		}
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			field.setError(invalidMessage);
			return false;
		}
		field.setError(null);
		return true;
	}
}
