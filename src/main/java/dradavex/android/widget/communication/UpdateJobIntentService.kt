package dradavex.android.widget.communication

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.core.app.JobIntentService
import dradavex.android.widget.DradavexWidget
import dradavex.android.widget.tools.Constants

/**
 * From Android O on, runs one UpdateTask per job for the widget named by the intent's extras
 * (DradavexWidget.getAddTaskIntent). A repeating alarm fires DradavexWidget's calling broadcast,
 * which enqueues the next job.
 */
class UpdateJobIntentService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        val widgetId = intent.getIntExtra(Constants.WIDGET_ID, -1)
        val metalId = intent.getIntExtra(Constants.METAL_ID, -1)
        if (widgetId == -1 || metalId == -1) {
            return
        }
        UpdateTask(
            this, AppWidgetManager.getInstance(this), widgetId, metalId,
            intent.getIntExtra(Constants.METAL_TYPE, Constants.TYPE_PRECIOUS_METALS),
            intent.getIntExtra(Constants.METAL_CURRENCY, 0),
            intent.getIntExtra(Constants.METAL_UNIT, 0)
        ).run()
    }

    companion object {
        private const val JOB_ID = 1000

        fun enqueueWork(context: Context, intent: Intent) {
            JobIntentService.enqueueWork(context, UpdateJobIntentService::class.java, JOB_ID, intent)
        }

        /**
         * On with a positive period (milliseconds) repeats the widget's update at that period;
         * anything else cancels its alarm.
         */
        @JvmOverloads
        fun setServiceAlarm(context: Context, on: Boolean, widgetId: Int, periodMs: Int = 0) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pendingIntent = DradavexWidget.getCallingPendingIntent(context, widgetId)
            if (on && periodMs > 0) {
                alarmManager.setRepeating(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + periodMs, periodMs.toLong(), pendingIntent
                )
            } else {
                alarmManager.cancel(pendingIntent)
            }
        }
    }
}
