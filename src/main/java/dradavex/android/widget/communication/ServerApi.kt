package dradavex.android.widget.communication

import dradavex.android.widget.communication.entity.BaseMetalEntity
import dradavex.android.widget.communication.entity.IndexEntity
import dradavex.android.widget.communication.entity.PreciousMetalEntity
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Requests of the data server, after Constants' PRECIOUS_METALS_SUFIX, BASE_METALS_SUFIX and
 * OIL_INDICES_SUFIX. Precious metals take the currency before the unit.
 */
interface ServerApi {

    @GET("getPM?apikey=YOUR_API_KEY")
    fun getPreciousMetal(
        @Query("symbol") symbol: String,
        @Query("currency") currency: String,
        @Query("unit") unit: String
    ): Call<PreciousMetalEntity>

    @GET("getBM?apikey=YOUR_API_KEY")
    fun getBaseMetal(@Query("symbol") symbol: String, @Query("unit") unit: String): Call<BaseMetalEntity>

    @GET("getValue?apikey=YOUR_API_KEY")
    fun getIndex(@Query("symbol") symbol: String): Call<IndexEntity>

    /**
     * The remote config file, read line by line by ConfigFetcher.
     */
    @GET("config.cfg")
    fun getConfig(): Call<ResponseBody>

    /**
     * A feedback request; url is relative to the data server.
     */
    @GET
    fun sendFeedback(@Url url: String): Call<ResponseBody>
}
