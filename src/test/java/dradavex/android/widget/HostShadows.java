/*
 * Robolectric shadows and a static install step. install turns one SDK-sandbox feature flag off
 * and registers a lifecycle callback that copies each activity's real parent into its shadow
 * before onCreate. The empty shadow classes take the place of Robolectric's default shadows for
 * their types. RealTabHost's constructor shadow forwards to the real TabHost constructor.
 * SharedSystemServices routes three service names requested from any non-application context to
 * the application's own context.
 */
package dradavex.android.widget;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.util.AttributeSet;

import java.util.Arrays;
import java.util.List;
import android.widget.TabHost;

import androidx.test.runner.lifecycle.ActivityLifecycleCallback;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

/**
 * Makes Robolectric behave as a device host does where the app relies on it. Named in
 * robolectric.properties. The tab shadows let the real TabHost, TabActivity and
 * LocalActivityManager create each tab's activity (Robolectric's own only record the tab specs);
 * SharedSystemServices gives every context the one widget, alarm and job service of the system,
 * where Robolectric gives each context its own.
 */
public final class HostShadows {

	/**
	 * Acting at PRE_ON_CREATE makes the parent visible to the child's own onCreate; activities
	 * without a parent are left alone.
	 */
	private static final ActivityLifecycleCallback PARENT_LINK = (activity, stage) -> {
		// ShadowActivity.getParent() ignores the real mParent that LocalActivityManager sets.
		Activity parent = ReflectionHelpers.getField(activity, "mParent");
		if (stage == Stage.PRE_ON_CREATE && parent != null) {
			shadowOf(activity).setParent(parent);
		}
	};

	private HostShadows() {
	}

	static void install() {
		// Wrapping the real flag implementation means only this one flag is overridden.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		// Removing the callback before adding it keeps repeated install calls from registering the
		// same lambda twice.
		ActivityLifecycleMonitorRegistry.getInstance().removeLifecycleCallback(PARENT_LINK);
		ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback(PARENT_LINK);
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
		@RealObject
		TabHost realTabHost;

		@Implementation
		protected void __constructor__(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
			// This method replaces the constructor, so the real one is invoked explicitly with the
			// same four arguments.
			Shadow.invokeConstructor(TabHost.class, realTabHost,
					ClassParameter.from(Context.class, context), ClassParameter.from(AttributeSet.class, attrs),
					ClassParameter.from(int.class, defStyleAttr), ClassParameter.from(int.class, defStyleRes));
		}
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class SharedSystemServices extends ShadowContextImpl {
		/**
		 * The widget, alarm and job scheduler services, whose state the tests read through the
		 * application context.
		 */
		private static final List<String> SHARED = Arrays.asList(
				Context.APPWIDGET_SERVICE, Context.ALARM_SERVICE, Context.JOB_SCHEDULER_SERVICE);

		@RealObject
		Context contextImpl;

		@Override
		@Implementation
		protected Object getSystemService(String name) {
			Application app = RuntimeEnvironment.getApplication();
			// The base-context test keeps the application's own context from forwarding to itself.
			// The null checks cover lookups made before the application is set up.
			if (SHARED.contains(name) && app != null && app.getBaseContext() != null
					&& app.getBaseContext() != contextImpl) {
				return app.getSystemService(name);
			}
			return super.getSystemService(name);
		}
	}
}
