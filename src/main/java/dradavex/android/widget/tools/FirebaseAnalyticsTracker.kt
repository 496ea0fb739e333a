/*
 * Records widget settings to Firebase Analytics as one event whose single parameter holds the
 * given text, and also echoes that text to logcat. Callers obtain a shared instance through get,
 * which creates it lazily on the first call. Later calls ignore their context argument.
 */
package dradavex.android.widget.tools

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseAnalyticsTracker private constructor(context: Context) {

    private val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

    /**
     * The whole firebaseInfo string becomes the value of the widget-name parameter.
     */
    fun trackWidgetSettings(firebaseInfo: String){
        val bundle = Bundle().also {
            it.putString(WIDGET_CATEGORY, firebaseInfo)
        }
        Log.d(TAG, firebaseInfo)
        firebaseAnalytics.logEvent(WIDGET_EVENT, bundle)
    }

    companion object {
        private const val TAG = "TEST:FATracker"
        private const val WIDGET_EVENT = "kitco_widget_settings"
        private const val WIDGET_CATEGORY = "kitco_widget_name"

        private var analyticsTracker: FirebaseAnalyticsTracker? = null

        fun get(context: Context): FirebaseAnalyticsTracker {
            if (analyticsTracker == null) {
                analyticsTracker = FirebaseAnalyticsTracker(context)
            }
            return analyticsTracker!!
        }
    }
}
