/*
 * Holds one banner built from a config line: image URL, enabled flag, locale code, spot and size.
 * It has only getters, so a change means building a new item and putting it into the banners
 * table.
 */
package dradavex.android.widget.config;

import java.io.Serializable;

public class BannerItem implements Serializable
{
    /**
     * Changing this value makes banner tables saved earlier fail to deserialize, and load then
     * keeps its empty defaults.
     */
    private static final long serialVersionUID = 7576062909346104441L;
    
    private String bannerUrl;
    private boolean enabled;
    private String bannerLocaleCode;
    private String bannerSpot;
    private String bannerSize;
    
    public BannerItem(String bannerUrl, boolean enabled, String bannerLocaleCode, String bannerSpot, String bannerSize)
    {
        this.bannerUrl=bannerUrl;
        this.enabled=enabled;
        this.bannerLocaleCode=bannerLocaleCode;
        this.bannerSpot=bannerSpot;
        this.bannerSize = bannerSize;
    }

    public String getBannerUrl()
    {
        return bannerUrl;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public String getBannerLocaleCode()
    {
        return bannerLocaleCode;
    }

    public String getBannerSpot()
    {
        return bannerSpot;
    }
    
    public String getBannerSize()
    {
        return bannerSize;
    }
}
