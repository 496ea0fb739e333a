/*
 * Gson maps each index quote from the JSON keys named in SerializedName onto string fields,
 * unconverted.
 */
package dradavex.android.widget.communication.entity

import com.google.gson.annotations.SerializedName

data class CommonIndex(
    @SerializedName("Price")
    val price: String,
    @SerializedName("Change")
    val change: String,
    @SerializedName("PChange")
    val pChange: String,
    @SerializedName("Timestamp")
    val timestamp: String,
)
