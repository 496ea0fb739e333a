package dradavex.android.widget;

import android.content.Context;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

import dradavex.android.widget.communication.ServerClient;
import dradavex.android.widget.config.ConfigData;
import dradavex.android.widget.data.DataStorage;
import dradavex.android.widget.tools.Constants;
import dradavex.android.widget.tools.ScreenOnReceiver;
import stubserver.PriceServer;

/**
 * Runs the app under Robolectric against the stub price server (started once, on loopback), with
 * the app's process-wide state as a fresh process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	static final Path SAMPLE_CONFIG = Paths.get("stubs/server/config.cfg");
	static PriceServer server;
	static Path config;

	protected Context context;

	@Before
	public void startApp() throws Exception {
		if (server == null) {
			config = Files.createTempFile("config", ".cfg");
			server = PriceServer.start(0, Paths.get("stubs/server/quotes.txt"), config);
		}
		Files.copy(SAMPLE_CONFIG, config, StandardCopyOption.REPLACE_EXISTING);
		server.feedback.clear();
		System.setProperty(ServerClient.DATA_URL_PROPERTY, server.url());

		ReflectionHelpers.setStaticField(ConfigData.class, "INSTANCE", null);
		ReflectionHelpers.setStaticField(DataStorage.class, "internalData", new HashMap<>());
		ReflectionHelpers.setStaticField(ScreenOnReceiver.class, "isScreenOn", true);
		SettingsTabsActivity.firsttime = true;
		Constants.mRating = -1;
		HostShadows.install();
		context = RuntimeEnvironment.getApplication();
	}

	/** Replaces the config file that the stub server serves. */
	static void serveConfig(String text) throws Exception {
		Files.write(config, text.getBytes("UTF-8"));
	}
}
