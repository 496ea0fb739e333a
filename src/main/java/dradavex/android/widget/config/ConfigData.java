/*
 * Process-wide holder of the four persisted config groups (misc, update, notification, banners)
 * and of the single ConfigFetcher. The first getInstance call loads each group from its saved
 * file. The data setters either replace a group or copy fields into the existing one, and then
 * save it at once. isTimeToUpdateConfig gates fetches by the last update time and refresh rate.
 * checkUpdateOrNotification reads the update and notification data to choose which activity to
 * start, using dialogDisplayed to keep a notification from opening while another dialog is up.
 */
package dradavex.android.widget.config;

import android.content.Context;
import android.content.Intent;

import dradavex.android.widget.MandatoryUpdateActivity;
import dradavex.android.widget.NotificationActivity;
import dradavex.android.widget.OptionalUpdateActivity;

/**
 * This class will be a singleton that encapsulates the config data for the DradaVex's App
 *
 */
public class ConfigData
{
    // Configs
    private MiscConfigData miscConfigData;
    private UpdateData updateData;
    private NotificationData notifData;
    private BannersData bannersData;

    /**
     * Created on the first getInstance call; later calls return it whatever context they pass.
     */
    private static ConfigData INSTANCE;
    private ConfigFetcher configFetcher;
    
    // boolean is set = true when one of the dialogs is currently displayed (update, notification)
    private boolean dialogDisplayed = false;

    /**
     * Loads banners, misc, notification and update data in that order. Each load puts a new object
     * in its field, and that object then reads its own saved file.
     */
    private ConfigData(Context context)
    {
        // initialization of data when the widget loads. Should load previously saved data
        this.configFetcher = new ConfigFetcher();
        
        loadBannerData(context);
        loadMiscConfigData(context);
        loadNotificationData(context);
        loadUpdateData(context);
    }

    public static ConfigData getInstance(Context context)
    {
        if (INSTANCE == null)
        {
            INSTANCE = new ConfigData(context);
        }

        return INSTANCE;
    }

    public ConfigFetcher getConfigFetcher()
    {
        return this.configFetcher;
    }

    public void saveMiscConfigData(Context context)
    {
        if (this.miscConfigData != null)
        {
            this.miscConfigData.save(context);
        }
    }

    private void loadMiscConfigData(Context context)
    {
        this.miscConfigData = new MiscConfigData();
        this.miscConfigData.load(context);
    }

    public void saveUpdateData(Context context)
    {
        if (this.updateData != null)
        {
            this.updateData.save(context);
        }
    }

    private void loadUpdateData(Context context)
    {
        this.updateData = new UpdateData();
        this.updateData.load(context);
    }

    public void saveNotificationData(Context context)
    {
        if (this.notifData != null)
        {
            this.notifData.save(context);
        }
    }

    private void loadNotificationData(Context context)
    {
        this.notifData = new NotificationData();
        this.notifData.load(context);
    }

    public MiscConfigData getMiscConfigData(Context context)
    {
        return this.miscConfigData;
    }

    public void setMiscConfigData(Context context, MiscConfigData miscConfigData)
    {
        this.miscConfigData = miscConfigData;

        saveMiscConfigData(context);
    }

    public UpdateData getUpdateData()
    {
        return this.updateData;
    }

    /**
     * Copies the three fields into the existing UpdateData instead of swapping the object, so
     * anyone holding the result of getUpdateData sees the new values. The field must already be
     * set, which the constructor ensures.
     */
    public void setUpdateData(Context context, UpdateData u)
    {
        this.updateData.setUpdateType(u.getUpdateType());
        this.updateData.setUpdateURL(u.getUpdateURL());
        this.updateData.setUpdateVersion(u.getUpdateVersion());
        saveUpdateData(context);
    }

    public NotificationData getNotificationData()
    {
        return this.notifData;
    }

    /**
     * Same field-by-field copy as setUpdateData, for status, ID, format and message. The last
     * displayed notification ID is not copied, so it survives each fetch.
     */
    public void setNotifData(Context context, NotificationData n)
    {
        this.notifData.setNotifStatus(n.getNotifStatus());
        this.notifData.setNotifID(n.getNotifID());
        this.notifData.setNotifFormat(n.getNotifFormat());
        this.notifData.setNotifMessage(n.getNotifMessage());
        saveNotificationData(context);
    }

    public boolean isTimeToUpdateConfig()
    {
        // Both values are milliseconds. A negative difference means the clock now reads earlier
        // than the last update, and fetching at once avoids waiting for the clock to pass it
        // again.
        long difference = System.currentTimeMillis() - miscConfigData.getLastUpdate();

        //if smartphone datetime was set in past?
        if (difference < 0)
            return true;

        // Refresh rate is in seconds, so it is scaled to milliseconds. With 3600, a fetch is due
        // once more than 3,600,000 ms have passed since the last update.
        if (System.currentTimeMillis() - miscConfigData.getLastUpdate() > miscConfigData.getRefreshRate() * 1000)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns true only for a mandatory update; optional updates and notifications return false
     * even when they start an activity. Synchronized on the singleton, so concurrent calls see
     * each other's dialogDisplayed change.
     */
    public synchronized boolean checkUpdateOrNotification(Context context, final int widgetID)
    {
        UpdateData updateData = ConfigData.getInstance(context).getUpdateData();

        // MANDATORY
        if (updateData.getUpdateType() == 2)
        {
            dialogDisplayed = true;
            showMandatoryUpdateDialog(context);
            return true;
        }
        // OPTIONAL UPDATE
        else if (updateData.getUpdateType() == 1 )
        {
            // When the optional prompt is not due, control falls through to the notification
            // check, so at most one activity is started per call.
            if (updateData.isTimeToDisplayOptionalUpdate())
            {
                dialogDisplayed = true;
                showOptionalUpdateDialog(context, widgetID);
            }
            else
            {
                // CHECK IF WE SHOULD DISPLAY REGULAR NOTIFICATION
                NotificationData notificationData = ConfigData.getInstance(context).getNotificationData();
                if (notificationData.shouldDisplayNotification() && !dialogDisplayed)
                {
                    dialogDisplayed = true;
                    // The ID is stored and persisted before the activity is launched.
                    // dialogDisplayed stays true until setDialogDisplayed(false) is called.
                    notificationData.setLastNotificationDisplayedId(notificationData.getNotifID());
                    ConfigData.getInstance(context).saveNotificationData(context);
                    
                    showNotificationDialog(context, widgetID);
                }
            }
        }
        // NO UPDATE
        else
        {
            // CHECK IF WE SHOULD DISPLAY REGULAR NOTIFICATION
            NotificationData notificationData = ConfigData.getInstance(context).getNotificationData();
            // Same notification path as in the optional-update branch, used for update type 0 or
            // any other value.
            if (notificationData.shouldDisplayNotification() && !dialogDisplayed)
            {
                dialogDisplayed = true;
                notificationData.setLastNotificationDisplayedId(notificationData.getNotifID());
                ConfigData.getInstance(context).saveNotificationData(context);
                
                showNotificationDialog(context, widgetID);
            }
        }
        return false;
    }

    public boolean isDialogDisplayed()
    {
        return dialogDisplayed;
    }

    public void setDialogDisplayed(boolean dialogDisplayed)
    {
        this.dialogDisplayed = dialogDisplayed;
    }

    private void showMandatoryUpdateDialog(Context context)
    {
        // sets the intent to call the MandatoryUpdate Activity
        Intent intent = new Intent(context, MandatoryUpdateActivity.class);

        // CLEAR_TOP finishes activities above an existing MandatoryUpdateActivity in the task and
        // brings it to the front instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(intent);
    }

    private void showNotificationDialog(Context context, final int widgetID)
    {
        // sets the intent to call the Notification Activity
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.putExtra("widget_id", widgetID);

        // SINGLE_TOP reuses the activity if it is already at the top, delivering the intent to it
        // instead of creating a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        context.startActivity(intent);
    }

    private void showOptionalUpdateDialog(Context context, final int widgetID)
    {
        Intent intent = new Intent(context, OptionalUpdateActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("widget_id", widgetID);
        context.startActivity(intent);
    }

    public BannersData getBannersData(Context context)
    {
        return this.bannersData;
    }

    public void setBannersData(Context context, BannersData bannersData)
    {
        // Replaces the whole object, unlike setUpdateData, so references taken earlier from
        // getBannersData no longer see later changes.
        this.bannersData = bannersData;
        
        saveBannerData(context);
    }
    
    public void saveBannerData(Context context)
    {
        if (this.bannersData != null)
        {
            this.bannersData.save(context);
        }
    }

    private void loadBannerData(Context context)
    {
        this.bannersData = new BannersData();
        this.bannersData.load(context);
    }
}
