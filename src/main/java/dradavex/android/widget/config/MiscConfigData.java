package dradavex.android.widget.config;

import android.content.Context;

import java.io.Serializable;

import dradavex.android.widget.tools.Constants;

/**
 * The [data] and [refresh rate] sections of the remote config, and when it was last fetched.
 */
public class MiscConfigData implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final String FILE_NAME = "miscConfigData";

    /**
     * Seconds between two config fetches until the config sets its own rate.
     */
    private static final long DEFAULT_REFRESH_RATE = 3600;

    private String dataUrl = Constants.DEFAULT_DATA_URL;
    private long refreshRate = DEFAULT_REFRESH_RATE;
    /**
     * Milliseconds; 0 until the first fetch, so the first check always fetches.
     */
    private long lastUpdate = 0;

    public String getDataUrl()
    {
        return dataUrl;
    }

    public void setDataUrl(String dataUrl)
    {
        this.dataUrl = dataUrl;
    }

    public long getRefreshRate()
    {
        return refreshRate;
    }

    public void setRefreshRate(long refreshRate)
    {
        this.refreshRate = refreshRate;
    }

    public long getLastUpdate()
    {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate)
    {
        this.lastUpdate = lastUpdate;
    }

    void save(Context context)
    {
        ConfigFiles.save(context, FILE_NAME, this);
    }

    synchronized void load(Context context)
    {
        Object saved = ConfigFiles.load(context, FILE_NAME);
        if (saved instanceof MiscConfigData)
        {
            MiscConfigData data = (MiscConfigData) saved;
            dataUrl = data.dataUrl;
            refreshRate = data.refreshRate;
            lastUpdate = data.lastUpdate;
        }
    }
}
