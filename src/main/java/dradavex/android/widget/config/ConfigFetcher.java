/*
 * Downloads a plain-text config file and spreads its contents into ConfigData. The file is split
 * into sections by bracketed header lines, and each following line is handed to the parser for the
 * current section. Each parser writes into ConfigData and saves the affected group at once. A
 * fetch only starts when no other is running and ConfigData says the refresh interval has passed.
 * The volatile updating flag is set inside the synchronized entry method and cleared when the
 * background work ends; after a full read, the last update time is stamped and saved, which
 * restarts the interval.
 */
package dradavex.android.widget.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import dradavex.android.widget.communication.ServerClient;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This class will perform the Request of the data, then delegates to ConfigData for data centralization and data
 * distribution
 *
 */
public class ConfigFetcher
{
    // Tokens
    private static final String TOKEN_REFRESH_RATE = "[refresh rate]";
    /**
     * Headers are compared after trimming and lowercasing, so [Data] or [DATA] with surrounding
     * spaces also starts a section.
     */
    private static final String TOKEN_DATA = "[data]";
    private static final String TOKEN_CHARTS = "[charts]";
    private static final String TOKEN_BANNERS = "[banners]";
    private static final String TOKEN_NOTIFICATION = "[notification]";
    private static final String TOKEN_UPGRADE = "[update]";

    /**
     * Section of the line being read. It is shared by both fetch paths and reset to empty at the
     * start of each read, so lines before the first header match no section and are ignored.
     */
    private String currentToken = "";
    /**
     * Volatile because it is set while the method lock is held but cleared from the fetch thread
     * or network callback without it.
     */
    private volatile boolean updating = false;

    ConfigFetcher()
    {
    }

    /**
     * Older fetch path that downloads the file itself on a new thread with HttpURLConnection.
     * updateConfigDataIfNecessary repeats the same section parsing.
     */
    @Deprecated
    public synchronized void updateConfigDataIfNecesary(Context context)
    {
        // TO CHECK EVERY X SECONDS IF THE SERVER HAS UPDATED SOMETHING

        if (!updating && ConfigData.getInstance(context).isTimeToUpdateConfig()) // check the frequency that is
                                                                                 // configured from the server
        {
            // Set before the thread starts, so a second call made meanwhile sees it and returns
            // without fetching.
            updating = true;

            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    InputStream is = null;
                    BufferedReader br = null;
                    String line;


                    currentToken = "";

                    String ver = "2";

                    try
                    {
                        String packageName = context.getPackageName();
                        PackageManager pm = context.getPackageManager(); // retrieve ver from Manifest
                        PackageInfo pi = pm.getPackageInfo(packageName, 0);
                        // Keeps the major part of versionName, e.g. 3.1.4 gives 3, which selects
                        // the config file. A failed lookup leaves the default 2.
                        ver = pi.versionName.split("\\.")[0];
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    
                    try
                    {
                        URL url = new URL("https://config.widget.example/dradavex/KCASTWDG/config_" + ver.trim() + ".cfg");
                        
                        Log.e("ConfFetcher. ver is " + ver, "complete url is " + url);
                        
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        // getInputStream throws for HTTP error responses, sending control to the
                        // catch and skipping the timestamp, so the next due check fetches again.
                        connection.connect();
                        is = connection.getInputStream(); // responsible for getting all of the data
                        // read the config line by line
                        br = new BufferedReader(new InputStreamReader(is));
                        while ((line = br.readLine()) != null)
                        {
                            // Header lines only switch the section. A line under [charts], or one
                            // under no header, is read and dropped.
                            if (line.trim().toLowerCase().equals(TOKEN_REFRESH_RATE)
                                    || line.trim().toLowerCase().equals(TOKEN_DATA)
                                    || line.trim().toLowerCase().equals(TOKEN_CHARTS)
                                    || line.trim().toLowerCase().equals(TOKEN_BANNERS)
                                    || line.trim().toLowerCase().equals(TOKEN_NOTIFICATION)
                                    || line.trim().toLowerCase().equals(TOKEN_UPGRADE))
                            {
                                currentToken = line.trim().toLowerCase();
                            }
                            else
                            {
                                if (currentToken.equals(TOKEN_REFRESH_RATE))
                                {
                                    parseRefreshRateLine(context, line);
                                }
                                else if (currentToken.equals(TOKEN_DATA))
                                {
                                    parseDataURLLine(context, line);
                                }
                                else if (currentToken.equals(TOKEN_CHARTS))
                                {
                                    // dead token
                                }
                                else if (currentToken.equals(TOKEN_BANNERS))
                                {
                                    parseBannerLine(context, line);
                                }
                                else if (currentToken.equals(TOKEN_NOTIFICATION))
                                {
                                    parseNotificationLine(context, line);
                                }
                                else if (currentToken.equals(TOKEN_UPGRADE))
                                {
                                    parseUpgradeLine(context, line);
                                }
                            }
                        }

                        // once in a while , needs to update
                        ConfigData.getInstance(context).getMiscConfigData(context)
                                .setLastUpdate(System.currentTimeMillis());
                        // Reached only when every line was read without an exception; a parser
                        // error above aborts the rest of the file.
                        ConfigData.getInstance(context).saveMiscConfigData(context);

                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    finally
                    {
                        if (is != null)
                        {
                            try
                            {
                                is.close();
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                        if (br != null)
                        {
                            try
                            {
                                br.close();
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                        // Cleared in finally so a failed fetch does not block later ones.
                        updating = false;
                    }
                }
            };

            new Thread(r).start();
        }
    }
    
    /**
     * Current fetch path. Retrofit's enqueue runs the request off the caller's thread and reports
     * through the callback, so this method returns at once.
     */
    public synchronized void updateConfigDataIfNecessary(Context context)
    {
        if (!updating && ConfigData.getInstance(context).isTimeToUpdateConfig())
        {
            // Set before enqueue. onFailure and both exits of onResponse clear it, so the next due
            // check can fetch again.
            this.updating = true;
            
            ServerClient.INSTANCE.getServerApi().getConfig().enqueue(new Callback<ResponseBody>()
            {

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
                {
                    String line;

                    // Retrofit gives a null body for unsuccessful HTTP responses. Those responses
                    // skip parsing and the timestamp, and the fetch is retried at the next due
                    // check.
                    if (response.body() != null)
                    {                        
                        // A read error or a runtime exception from a parser skips the timestamp
                        // below, so the next check fetches again.
                        try (BufferedReader br = new BufferedReader(new InputStreamReader(response.body().byteStream())))
                        {
                            currentToken = "";
                            
                            while ((line = br.readLine()) != null)
                            {
                                if (line.trim().toLowerCase().equals(TOKEN_REFRESH_RATE)
                                        || line.trim().toLowerCase().equals(TOKEN_DATA)
                                        || line.trim().toLowerCase().equals(TOKEN_CHARTS)
                                        || line.trim().toLowerCase().equals(TOKEN_BANNERS)
                                        || line.trim().toLowerCase().equals(TOKEN_NOTIFICATION)
                                        || line.trim().toLowerCase().equals(TOKEN_UPGRADE))
                                {
                                    currentToken = line.trim().toLowerCase();
                                }
                                else
                                {
                                    if (currentToken.equals(TOKEN_REFRESH_RATE))
                                    {
                                        parseRefreshRateLine(context, line);
                                    }
                                    else if (currentToken.equals(TOKEN_DATA))
                                    {
                                        parseDataURLLine(context, line);
                                    }
                                    else if (currentToken.equals(TOKEN_CHARTS))
                                    {
                                        // dead token
                                    }
                                    else if (currentToken.equals(TOKEN_BANNERS))
                                    {
                                        parseBannerLine(context, line);
                                    }
                                    else if (currentToken.equals(TOKEN_NOTIFICATION))
                                    {
                                        parseNotificationLine(context, line);
                                    }
                                    else if (currentToken.equals(TOKEN_UPGRADE))
                                    {
                                        parseUpgradeLine(context, line);
                                    }
                                }
                            }
                            
                            // once in a while , needs to update
                            ConfigData.getInstance(context).getMiscConfigData(context).setLastUpdate(System.currentTimeMillis());
                            ConfigData.getInstance(context).saveMiscConfigData(context);
                        }
                        catch (IOException | RuntimeException e)
                        {
                            e.printStackTrace();
                        }
                        finally
                        {
                            updating = false;
                        }
                    }
                    // Covers the null-body case, which never enters the try block.
                    updating = false;
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t)
                {
                    // A network failure leaves the last update time unchanged, so the next due
                    // check fetches again.
                    updating = false;
                    
                    t.printStackTrace();
                }

            });
        }

    }

    /**
     * Parses type,url,version, e.g. 1,<url>,3.2 as an optional update; ConfigData treats 1 as
     * optional and 2 as mandatory. A short line or a non-numeric type throws a runtime exception
     * that ends the whole read. Each line overwrites the stored update, so the last line in the
     * section wins.
     */
    private void parseUpgradeLine(Context context, String line)
    {
        UpdateData upgrade = new UpdateData();
        String[] parts = line.split(",");
        upgrade.setUpdateType(Integer.parseInt(parts[0].trim()));
        upgrade.setUpdateURL(parts[1].trim());
        upgrade.setUpdateVersion(parts[2].trim());
        ConfigData.getInstance(context).setUpdateData(context, upgrade);
    }

    /**
     * Parses status,id,format,message with the format lowercased. The message is only the fourth
     * comma field and is not trimmed: 1,7,text,Hello, world stores Hello. Missing fields, or a
     * non-numeric status or ID, throw and end the read.
     */
    private void parseNotificationLine(Context context, String line)
    {
        NotificationData n = new NotificationData();
        String[] parts = line.split(",");
        n.setNotifStatus(Integer.parseInt(parts[0].trim()));
        n.setNotifID(Integer.parseInt(parts[1].trim()));
        n.setNotifFormat(parts[2].toLowerCase().trim());
        n.setNotifMessage(parts[3]);
        ConfigData.getInstance(context).setNotifData(context, n);
    }

    /**
     * The value is in seconds, since isTimeToUpdateConfig multiplies it by 1000. It is saved as
     * soon as it is parsed.
     */
    private void parseRefreshRateLine(Context context, String line)
    {
        // line of the [refresh rate] section
        int refreshRate = Integer.parseInt(line.trim());
        // save to config data
        ConfigData.getInstance(context).getMiscConfigData(context).setRefreshRate(refreshRate);
        ConfigData.getInstance(context).saveMiscConfigData(context);
    }

    private void parseDataURLLine(Context context, String line)
    {
        // Only surrounding whitespace is removed; the URL is stored as given.
        String url = line.trim();

        ConfigData.getInstance(context).getMiscConfigData(context).setDataUrl(url);
        ConfigData.getInstance(context).saveMiscConfigData(context);
    }

    /**
     * Handles the [banners] section. Unlike the other parsers, errors on banner lines are caught
     * here, so one bad line is skipped and the read goes on.
     */
    private void parseBannerLine(Context context, String line)
    {
        // The base= test runs on the untrimmed line and ignores case, so leading spaces make the
        // line a banner line instead.
        if (line.toLowerCase().startsWith("base="))
        {
            // get the prefix
            String prefix = line.trim().substring("base=".length());

            // save new prefix, remove old banners
            ConfigData.getInstance(context).getBannersData(context).setUrlPrefix(prefix);
            // A new prefix discards every banner stored so far, so the base= line must come before
            // the banner lines it belongs to.
            ConfigData.getInstance(context).getBannersData(context).setBanners(new Hashtable<String, BannerItem>());
            ConfigData.getInstance(context).getBannersData(context).save(context);
        }
        else
        {
            // Fewer than five fields throws ArrayIndexOutOfBoundsException, which is caught below;
            // extra fields are ignored.
            String[] parts = line.split(",");

            try
            {
                // 5 parts: spot, locale, size, img, enabled
                String bannerSpot = parts[0];
                String bannerLocale = parts[1];
                String bannerSize = parts[2];
                String bannerUrl = parts[3];
                // Only a trimmed 1 enables the banner; 0, true or anything else disables it.
                boolean bannerEnabled = parts[4].trim().equals("1");

                BannerItem banner = new BannerItem(bannerUrl, bannerEnabled, bannerLocale.toLowerCase(), bannerSpot, bannerSize);

                // The key is spot, colon and lowercased locale, e.g. top,FR,... is stored as
                // top:fr. The spot is not trimmed, so it must match getBannerItem's argument
                // exactly. A repeated key replaces the earlier banner.
                ConfigData.getInstance(context).getBannersData(context).getBanners()
                        .put(bannerSpot + ":" + bannerLocale.toLowerCase(), banner);
                // Saves the whole BannersData after every banner line.
                ConfigData.getInstance(context).getBannersData(context).save(context);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
