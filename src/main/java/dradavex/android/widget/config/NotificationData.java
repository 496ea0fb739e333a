/*
 * Keeps the notification fields between runs by serializing the whole object through ConfigFiles
 * under FILE_NAME. load copies each saved field into this instance rather than replacing it, so
 * any holder of the instance sees the restored values. Until a setter or load supplies data,
 * status 0 keeps shouldDisplayNotification false.
 */
package dradavex.android.widget.config;

import android.content.Context;

import java.io.Serializable;

/**
 * The [notification] section of the remote config: status 1 is active. Also keeps the id of the
 * notification last displayed, so each one is shown once.
 */
public class NotificationData implements Serializable
{
    /**
     * Changing this value makes files saved with the old one fail to deserialize, and load then
     * keeps the current values.
     */
    private static final long serialVersionUID = 1L;

    public static final String FILE_NAME = "notificationData";

    private int notifStatus = 0;
    /**
     * Both ids start at -1, so even with status 1 and no id yet set, they match and nothing is
     * shown.
     */
    private int notifID = -1;
    private String notifFormat = "";
    private String notifMessage = "";
    private int lastNotificationDisplayedId = -1;

    public int getNotifStatus()
    {
        return notifStatus;
    }

    public void setNotifStatus(int notifStatus)
    {
        this.notifStatus = notifStatus;
    }

    public int getNotifID()
    {
        return notifID;
    }

    public void setNotifID(int notifID)
    {
        this.notifID = notifID;
    }

    public String getNotifFormat()
    {
        return notifFormat;
    }

    public void setNotifFormat(String notifFormat)
    {
        this.notifFormat = notifFormat;
    }

    public String getNotifMessage()
    {
        return notifMessage;
    }

    public void setNotifMessage(String notifMessage)
    {
        this.notifMessage = notifMessage;
    }

    public void setLastNotificationDisplayedId(int lastNotificationDisplayedId)
    {
        this.lastNotificationDisplayedId = lastNotificationDisplayedId;
    }

    /**
     * An active notification whose id has not been displayed yet.
     */
    public boolean shouldDisplayNotification()
    {
        // Example: status 1, notifID 7 and last shown 6 give true; after
        // setLastNotificationDisplayedId(7) this gives false until the config brings a new id.
        return notifStatus == 1 && notifID != lastNotificationDisplayedId;
    }

    void save(Context context)
    {
        ConfigFiles.save(context, FILE_NAME, this);
    }

    synchronized void load(Context context)
    {
        Object saved = ConfigFiles.load(context, FILE_NAME);
        // A missing or unreadable file, or a saved object of another class, leaves every field as
        // it was.
        if (saved instanceof NotificationData)
        {
            NotificationData data = (NotificationData) saved;
            notifStatus = data.notifStatus;
            notifID = data.notifID;
            notifFormat = data.notifFormat;
            notifMessage = data.notifMessage;
            lastNotificationDisplayedId = data.lastNotificationDisplayedId;
        }
    }
}
