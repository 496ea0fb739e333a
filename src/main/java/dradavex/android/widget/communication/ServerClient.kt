package dradavex.android.widget.communication

import dradavex.android.widget.tools.Constants
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Gives the ServerApi of the data server: Constants.DEFAULT_DATA_URL, or the address in the
 * system property DATA_URL_PROPERTY when it is set (runs point it at a local server).
 */
object ServerClient {

    const val DATA_URL_PROPERTY = "dradavex.data.url"

    private var baseUrl: String? = null
    private var serverApi: ServerApi? = null

    @Synchronized
    fun getServerApi(): ServerApi {
        val url = System.getProperty(DATA_URL_PROPERTY, Constants.DEFAULT_DATA_URL)
        if (serverApi == null || url != baseUrl) {
            serverApi = Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ServerApi::class.java)
            baseUrl = url
        }
        return serverApi!!
    }
}
