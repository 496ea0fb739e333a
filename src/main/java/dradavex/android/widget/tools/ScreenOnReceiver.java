package dradavex.android.widget.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Locale;

import dradavex.android.widget.DradavexWidget;
import dradavex.android.widget.communication.UpdateService;

public class ScreenOnReceiver extends BroadcastReceiver{

    /**
     * Starts true, so callers see the screen as on before any broadcast arrives.
     */
    private static boolean isScreenOn = true;

    public static boolean isScreenOn() {
        return isScreenOn;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();

        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            isScreenOn = true;
            // Screen-on triggers pending updates only up to API 26 (O).
            if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
				UpdateService.processTasksThatNeedUpdate(context);
            }
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            isScreenOn = false;
        }else if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
			// Widgets are redrawn only when the app follows the system locale and the default has
			// changed since Locales.oldDefault, which then takes the new default. Expects oldDefault
			// to be set before this broadcast arrives.
			if (!Locales.getInstance().isLanguageSetByUser(context)) {
				if (!Locales.oldDefault.equals(Locale.getDefault())) {
					DradavexWidget.refreshAllWidgets(context, null);	
					Locales.oldDefault = Locale.getDefault();
				}
			}
        }
	}
}
