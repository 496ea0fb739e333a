/*
 * Runs once per process start. It records the default locale in Locales, refreshes every widget,
 * and registers a separate ScreenOnReceiver for screen-on, screen-off and configuration-change
 * broadcasts. Crash reporting is set up after super.onCreate.
 */
package dradavex.android.widget;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

import dradavex.android.widget.tools.Locales;
import dradavex.android.widget.tools.ScreenOnReceiver;

public class DradavexApplication extends Application {
    @Override
    public void onCreate() {
        Locales.oldDefault = Locale.getDefault();
        DradavexWidget.refreshAllWidgets(this, null);
        // Screen on and off broadcasts reach only receivers registered in code. Registering them
        // on the Application keeps them for the life of the process.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        ScreenOnReceiver receiver = new ScreenOnReceiver();
        registerReceiver(receiver, filter);

        filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        receiver = new ScreenOnReceiver();
        registerReceiver(receiver, filter);

        filter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
        receiver = new ScreenOnReceiver();
        registerReceiver(receiver, filter);
        super.onCreate();

        Fabric.with(this, new Crashlytics());
    }
}
