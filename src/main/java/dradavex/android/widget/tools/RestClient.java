/*
 * Eagerly created singleton; its shown helper reads a whole stream into a String.
 */
package dradavex.android.widget.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RestClient {
	
	private static final RestClient INSTANCE = new RestClient();
	private CustomSSLSocketFactory factory;
	private boolean needsSSLFix = false;
	
	public static RestClient getInstance() {
		return INSTANCE;
	}
	
	private static String convertStreamToString(InputStream is) {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            // Each line gets "\n" back, so "a\r\nb" becomes "a\nb\n". On an IOException the
	            // text read so far is returned, and the stream is closed either way.
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}
	
}
