/*
 * Keeps the banner table and the banner URL prefix, and persists both with Java serialization to
 * one app-private file. The config parser fills the table and resets it whenever a new prefix
 * arrives, saving after each change. load copies a saved copy's fields into this instance.
 * getBannerItem turns the saved app locale into one of four codes and looks up the banner for a
 * spot under that code.
 */
package dradavex.android.widget.config;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Locale;

import dradavex.android.widget.tools.Locales;

public class BannersData implements Serializable
{
    private static final long serialVersionUID = -2599533598988737107L;

    public static final String FILE_NAME="bannersData";
    
    /**
     * Keyed by spot, a colon and the lowercased locale, e.g. top:fr. Hashtable's methods are
     * synchronized.
     */
    private Hashtable<String, BannerItem> banners;
    
    private String urlPrefix;

    /**
     * Package-private because ConfigData creates it and calls load right after. Until a saved file
     * is read, the table is empty and the prefix is the empty string.
     */
    BannersData()
    {
        this.banners=new Hashtable<String, BannerItem>();
        this.urlPrefix="";
    }
    
    public Hashtable<String, BannerItem> getBanners()
    {
        return banners;
    }

    public void setBanners(Hashtable<String, BannerItem> banners)
    {
        this.banners=banners;
    }

    void save(Context context)
    {
        FileOutputStream fout = null;
        ObjectOutputStream oos = null;
        try
        {
            // MODE_PRIVATE replaces any earlier file rather than appending, so each save leaves
            // only the latest snapshot.
            fout = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fout);
            oos.writeObject(this);
            oos.close();
        }
        catch (Exception ex)
        {
            // Failures are only printed; the caller gets no signal and the in-memory data stays as
            // it was.
            ex.printStackTrace();
        }
        finally
        {
            if (fout != null)
            {
                try
                {
                    fout.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (oos != null)
            {
                try
                {
                    oos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    synchronized void load(Context context)
    {
        FileInputStream fin = null;
        ObjectInputStream ois = null;
        try
        {
            fin = context.openFileInput(FILE_NAME);
            ois = new ObjectInputStream(fin);
            try
            {
                // The saved object is a separate instance. Its fields are copied into this one so
                // that references to this object held by ConfigData see the loaded data.
                BannersData newData = (BannersData) ois.readObject();
                if (newData != null)
                {
                    banners = newData.banners;
                    urlPrefix = newData.urlPrefix;
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        catch (Exception ex)
        {
            // On first run there is no file yet, so openFileInput throws here. The error is only
            // printed and the constructor defaults stay in place.
            ex.printStackTrace();
        }
        finally
        {
            if (fin != null)
            {
                try
                {
                    fin.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (ois != null)
            {
                try
                {
                    ois.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getUrlPrefix()
    {
        return urlPrefix;
    }

    public void setUrlPrefix(String urlPrefix)
    {
        this.urlPrefix=urlPrefix;
    }

    /**
     * Builds the key as spot, colon and lowercased code, e.g. spot top under Simplified Chinese
     * gives top:zh-cn, the same form the config parser stores.
     */
    public BannerItem getBannerItem(Context context, String bannerSpot)
    {
        // Locale.equals compares language, country and variant, so only these exact locales select
        // fr, zh-CN or zh-TW. Any other saved locale, such as French-Canada, falls back to en.
        String locale = "en";
        if (Locales.getSavedLocale(context).equals(Locale.FRENCH))
        {
            locale = "fr";
        }
        else if (Locales.getSavedLocale(context).equals(Locale.SIMPLIFIED_CHINESE))
        {
            locale = "zh-CN";
        }
        else if (Locales.getSavedLocale(context).equals(Locale.TRADITIONAL_CHINESE))
        {
            locale = "zh-TW";
        }

        // null when no banner has this spot and locale
        return this.banners.get(bannerSpot + ":" + locale.toLowerCase());
    }
}
