/*
 * Static settings for a LinkedIn OAuth flow: consumer key and secret, plus the callback scheme and
 * host.
 */
package dradavex.android.widget.socialmedia;

public class Config {

	public static String LINKEDIN_CONSUMER_KEY = "YOUR_LINKEDIN_CONSUMER_KEY";
	public static String LINKEDIN_CONSUMER_SECRET = "YOUR_LINKEDIN_CONSUMER_SECRET";
	public static String OAUTH_CALLBACK_SCHEME = "x-oauthflow-linkedin";
	public static String OAUTH_CALLBACK_HOST = "callback";
	/**
	 * Concatenated once at class initialization, so later assignments to the scheme or host fields
	 * do not change it.
	 */
	public static String OAUTH_CALLBACK_URL = Config.OAUTH_CALLBACK_SCHEME
			+ "://" + Config.OAUTH_CALLBACK_HOST;
}
