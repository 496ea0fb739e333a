/*
 * Each run of this timer task fetches one quote (a precious metal, base metal or index) chosen by
 * four integer selectors, stores it in DataStorage as MetalData, and reports a status code to the
 * listener. run refreshes the config, then updateValuesRequest enqueues a Retrofit call and
 * returns at once. The ApiResponse callback later maps the body, stores the result under a key
 * built from the same four selectors, and notifies the listener. updateValues is an older blocking
 * variant that parses a comma-separated line instead, and run does not call it.
 */
package dradavex.android.widget.communication;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.TimerTask;

import dradavex.android.widget.communication.entity.BaseMetalEntity;
import dradavex.android.widget.communication.entity.IndexEntity;
import dradavex.android.widget.communication.entity.PreciousMetalEntity;
import dradavex.android.widget.communication.mapper.BaseMetalMapper;
import dradavex.android.widget.communication.mapper.IndexMapper;
import dradavex.android.widget.communication.mapper.PreciousMetalMapper;
import dradavex.android.widget.config.ConfigData;
import dradavex.android.widget.data.DataStorage;
import dradavex.android.widget.data.MetalData;
import dradavex.android.widget.tools.Constants;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FetchSampleData extends TimerTask {

    /**
     * The three selectors metalCode, metalUnit and metalCurrency are indexes into the Constants
     * arrays for the chosen type, so an out-of-range value throws ArrayIndexOutOfBoundsException
     * when the request is built. metalType picks which arrays are used. All four together form the
     * DataStorage key.
     */
    private Context context;
    private FetchAllDataListener listener;
    private int metalCode;
    private int metalType;
    private int metalUnit;
    private int metalCurrency;

    /**
     * The listener receives exactly one of these two constants, either from the timer thread when
     * offline or from the Retrofit callback thread.
     */
    public interface FetchAllDataListener {
        int CODE_SUCCESS = 200;
        int CODE_CONNECTION_ERROR = 404;

        void updateCompleted(int code);
    }

    public FetchSampleData(Context context, int metalCode, int metalType, int metalUnit, int metalCurrency, FetchAllDataListener listener) {
        this.listener = listener;
        this.metalCode = metalCode;
        this.metalType = metalType;
        this.metalUnit = metalUnit;
        this.metalCurrency = metalCurrency;
        this.context = context;
    }

    @Override
    public void run() {
        // This runs on every tick, before the fetch is started.
        ConfigData.getInstance(context).getConfigFetcher().updateConfigDataIfNecessary(context);
        updateValuesRequest();
    }

    /**
     * Reports connected only when there is an active network that says it is connected, so a null
     * active network counts as offline.
     */
    private boolean isConnectedToNetwork(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    private void updateValuesRequest() {
        try {
            // Being offline is signalled with an IOException, so it reaches the same catch block
            // that reports CODE_CONNECTION_ERROR. The IllegalArgumentException thrown below for an
            // unknown type is not caught here and leaves run; on a java.util.Timer that ends the
            // timer's thread.
            if (!isConnectedToNetwork(context)) {
                throw new IOException();
            }

            ServerApi api = ServerClient.INSTANCE.getServerApi();
            // 341 = precious metal, 597 = base metal, 853 = index
            if (metalType == Constants.TYPE_PRECIOUS_METALS) {
                // Each type sends a different set of arguments. Precious metals send code,
                // currency and unit in that order. Base metals send code and unit, so
                // metalCurrency has no effect on the request even though it is still part of the
                // storage key. Indices send only the code.
                Call<PreciousMetalEntity> call = api.getPreciousMetal(
                        Constants.PRECIOUS_METALS_CODES[metalCode],
                        Constants.PRECIOUS_CURRENCY_CODES[metalCurrency],
                        Constants.PRECIOUS_UNIT_CODES[metalUnit]
                );
                // enqueue returns immediately, so nothing is stored or reported until ApiResponse
                // runs.
                call.enqueue(new ApiResponse<PreciousMetalEntity>());
            } else if (metalType == Constants.TYPE_BASE_METALS) {
                Call<BaseMetalEntity> call = api.getBaseMetal(
                        Constants.BASE_METALS_CODES[metalCode],
                        Constants.BASE_UNIT_CODES[metalUnit]
                );
                call.enqueue(new ApiResponse<BaseMetalEntity>());
            } else if (metalType == Constants.TYPE_INDICES) {
                Call<IndexEntity> call = api.getIndex(Constants.INDICES_CODES[metalCode]);
                call.enqueue(new ApiResponse<IndexEntity>());
            } else {
                throw new IllegalArgumentException("invalid metal type: " + metalType);
            }
        } catch (IOException e) {
            listener.updateCompleted(FetchAllDataListener.CODE_CONNECTION_ERROR);
            e.printStackTrace();
        }
    }

    /**
     * This blocking path opens an HttpURLConnection to the configured data URL plus a per-type
     * query. It reads a single response line, splits it on commas and picks fields by position.
     */
    @Deprecated
    private void updateValues() {
        URL url = null;
        BufferedReader reader = null;
        InputStream in = null;
        try {
            if (!isConnectedToNetwork(context)) {
                throw new IOException();
            }
            // Any type other than precious or base metals, including an unknown value, falls
            // through to the index URL.
            if (metalType == Constants.TYPE_PRECIOUS_METALS)
                url = new URL(ConfigData.getInstance(context).getMiscConfigData(context).getDataUrl() + String.format("getPM?apikey=YOUR_API_KEY&symbol=%s&unit=%s&currency=%s", Constants.PRECIOUS_METALS_CODES[metalCode], Constants.PRECIOUS_UNIT_CODES[metalUnit], Constants.PRECIOUS_CURRENCY_CODES[metalCurrency]));
            else if (metalType == Constants.TYPE_BASE_METALS)
                url = new URL(ConfigData.getInstance(context).getMiscConfigData(context).getDataUrl() + String.format("getBM?apikey=YOUR_API_KEY&symbol=%s&unit=%s", Constants.BASE_METALS_CODES[metalCode], Constants.BASE_UNIT_CODES[metalUnit]));
            else
                url = new URL(ConfigData.getInstance(context).getMiscConfigData(context).getDataUrl() + String.format("getValue?apikey=YOUR_API_KEY&symbol=%s", Constants.INDICES_CODES[metalCode]));

            try {
                // Any exception thrown here is swallowed, so the connection is attempted either
                // way.
                CustomTrustManager.fixCertificateIssue();
            } catch (Exception e) {

            }

            String responseString;

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setDoInput(true);
            connection.connect();

            in = connection.getInputStream();

            reader = new BufferedReader(new InputStreamReader(in));

            // Only the first line of the response is read; anything after it is ignored.
            responseString = reader.readLine();
            MetalData cachedData = null;

            if (responseString != null) {

                String[] msg = responseString.split(",");

                // Precious metals use fields 3 (time), 4 (sell), 6 (buy), 7 (variation) and 8
                // (percent), so the line needs at least 9 fields. For example,
                // "a,b,c,10:00,1800.5,x,1801.2,+3.1,0.17" yields sell "1800.5", buy "1801.2" and
                // percent "0.17%". A shorter line throws an ArrayIndexOutOfBoundsException, which
                // this method does not catch.
                if (metalType == Constants.TYPE_PRECIOUS_METALS) {
                    String sellPrice = msg[4];
                    String buyPrice = msg[6];
                    String updateTime = msg[3];
                    String variation = msg[7];
                    String variationPercent = msg[8] + "%";
                    cachedData = new MetalData(Constants.PRECIOUS_METALS_CODES[metalCode],
                            sellPrice, buyPrice, variation, variationPercent, updateTime);

                } else if (metalType == Constants.TYPE_BASE_METALS) {
                    // Base metals have one less leading field, so every position is one lower than
                    // for precious metals.
                    String sellPrice = msg[3];
                    String buyPrice = msg[5];
                    String updateTime = msg[2];
                    String variation = msg[6];
                    String variationPercent = msg[7] + "%";
                    cachedData = new MetalData(Constants.BASE_METALS_CODES[metalCode],
                            sellPrice, buyPrice, variation, variationPercent, updateTime);

                } else if (metalType == Constants.TYPE_INDICES) {
                    String updateTime = msg[1];
                    String value = msg[2];
                    String variation = msg[3];
                    String variationPercent = msg[4] + "%";
                    // Indices have a single value and no buy price, so an empty string fills the
                    // buy slot.
                    cachedData = new MetalData(Constants.INDICES_CODES[metalCode],
                            value, "", variation, variationPercent, updateTime);

                }
            }
            // If readLine returned null, cachedData is still null here: null is stored and success
            // is reported anyway.
            DataStorage.putMetalData(DataStorage.getStorageKey(metalType, metalCode, metalUnit, metalCurrency), cachedData);
            listener.updateCompleted(FetchAllDataListener.CODE_SUCCESS);
        } catch (MalformedURLException e) {
            listener.updateCompleted(FetchAllDataListener.CODE_CONNECTION_ERROR);
            e.printStackTrace();
        } catch (IOException e) {
            listener.updateCompleted(FetchAllDataListener.CODE_CONNECTION_ERROR);
            e.printStackTrace();
        } finally {
            // The reader is closed before the raw stream. An exception from either close is only
            // printed, so both closes are always attempted.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Type erasure hides T at run time, so the callback dispatches on the body's runtime class.
     * Each mapper is built with the selected code from Constants, and its output is stored under
     * the same key that updateValues uses.
     */
    private class ApiResponse<T> implements Callback<T> {
        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            MetalData cachedData;
            if (response.isSuccessful() && response.body() != null) {
                T entity = response.body();
                if (entity instanceof PreciousMetalEntity) {
                    PreciousMetalEntity preciousMetalEntity = (PreciousMetalEntity) entity;
                    // When the entity has no item, nothing is stored and the listener is not
                    // called at all for this fetch.
                    if (preciousMetalEntity.getItem() != null) {
                        cachedData = new PreciousMetalMapper(Constants.PRECIOUS_METALS_CODES[metalCode])
                                .transformToDomain(preciousMetalEntity);

                        DataStorage.putMetalData(DataStorage.getStorageKey(metalType, metalCode, metalUnit, metalCurrency), cachedData);
                        listener.updateCompleted(FetchAllDataListener.CODE_SUCCESS);
                    }

                } else if (entity instanceof BaseMetalEntity) {
                    BaseMetalEntity baseMetalEntity = (BaseMetalEntity) entity;
                    if (baseMetalEntity.getItem() != null) {
                        cachedData = new BaseMetalMapper(Constants.BASE_METALS_CODES[metalCode])
                                .transformToDomain(baseMetalEntity);

                        DataStorage.putMetalData(DataStorage.getStorageKey(metalType, metalCode, metalUnit, metalCurrency), cachedData);
                        listener.updateCompleted(FetchAllDataListener.CODE_SUCCESS);
                    }

                } else if (entity instanceof IndexEntity) {
                    IndexEntity indexEntity = (IndexEntity) entity;
                    if (indexEntity.getItem() != null) {
                        cachedData = new IndexMapper(Constants.INDICES_CODES[metalCode])
                                .transformToDomain(indexEntity);

                        DataStorage.putMetalData(DataStorage.getStorageKey(metalType, metalCode, metalUnit, metalCurrency), cachedData);
                        listener.updateCompleted(FetchAllDataListener.CODE_SUCCESS);
                    }

                } else {
                    // Unexpected response type
                    listener.updateCompleted(FetchAllDataListener.CODE_CONNECTION_ERROR);
                }

            } else {
                // A non-2xx response or a null body is reported as a connection error.
                listener.updateCompleted(FetchAllDataListener.CODE_CONNECTION_ERROR);
            }
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            // onFailure covers transport errors and failures to convert the response body.
            listener.updateCompleted(FetchAllDataListener.CODE_CONNECTION_ERROR);
        }
    }
}
