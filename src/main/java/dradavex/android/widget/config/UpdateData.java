package dradavex.android.widget.config;

import android.content.Context;

import java.io.Serializable;

/**
 * The [update] section of the remote config: type 0 none, 1 optional, 2 mandatory. Also keeps
 * when the optional update was last refused.
 */
public class UpdateData implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final String FILE_NAME = "updateData";

    /**
     * A refused optional update is offered again after this many milliseconds (one day).
     */
    public static final long OPTIONAL_UPDATE_INTERVAL = 24L * 60 * 60 * 1000;

    private int updateType = 0;
    private String updateURL = "";
    private String updateVersion = "";
    private long lastOptionalUpdatePopUp = 0;

    public int getUpdateType()
    {
        return updateType;
    }

    public void setUpdateType(int updateType)
    {
        this.updateType = updateType;
    }

    public String getUpdateURL()
    {
        return updateURL;
    }

    public void setUpdateURL(String updateURL)
    {
        this.updateURL = updateURL;
    }

    public String getUpdateVersion()
    {
        return updateVersion;
    }

    public void setUpdateVersion(String updateVersion)
    {
        this.updateVersion = updateVersion;
    }

    public void setLastOptionalUpdatePopUp(long lastOptionalUpdatePopUp)
    {
        this.lastOptionalUpdatePopUp = lastOptionalUpdatePopUp;
    }

    /**
     * True when the optional update was never refused, or was refused more than
     * OPTIONAL_UPDATE_INTERVAL ago.
     */
    public boolean isTimeToDisplayOptionalUpdate()
    {
        return System.currentTimeMillis() - lastOptionalUpdatePopUp > OPTIONAL_UPDATE_INTERVAL;
    }

    void save(Context context)
    {
        ConfigFiles.save(context, FILE_NAME, this);
    }

    synchronized void load(Context context)
    {
        Object saved = ConfigFiles.load(context, FILE_NAME);
        if (saved instanceof UpdateData)
        {
            UpdateData data = (UpdateData) saved;
            updateType = data.updateType;
            updateURL = data.updateURL;
            updateVersion = data.updateVersion;
            lastOptionalUpdatePopUp = data.lastOptionalUpdatePopUp;
        }
    }
}
