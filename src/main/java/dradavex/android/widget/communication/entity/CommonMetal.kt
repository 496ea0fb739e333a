/*
 * Holds one precious-metal quote as Gson deserializes it. Each property is bound to a capitalized
 * JSON key through @SerializedName, so Kotlin names can change without altering parsing.
 */
package dradavex.android.widget.communication.entity

import com.google.gson.annotations.SerializedName

/**
 * Currency is the only nullable property. Change and ChangePercentage arrive as strings, while the
 * other change figures, prices and ranges are floats.
 */
data class CommonMetal(
    @SerializedName("Symbol")
    val symbol: String,
    @SerializedName("Unit")
    val unit: String,
    @SerializedName("Currency")
    val currency: String?,
    @SerializedName("High")
    val high: Float,
    @SerializedName("ChangeTrade")
    val changeTrade: Float,
    @SerializedName("Mid")
    val mid: Float,
    @SerializedName("Change")
    val change: String,
    @SerializedName("ChangePercentUSD")
    val changePercentUSD: Float,
    @SerializedName("Timestamp")
    val timestamp: String,
    @SerializedName("ChangePercentage")
    val changePercentage: String,
    @SerializedName("ChangePercentTrade")
    val changePercentTrade: Float,
    @SerializedName("Low")
    val low: Float,
    @SerializedName("Ask")
    val ask: Float,
    @SerializedName("ChangeUSD")
    val changeUSD: Float,
    @SerializedName("Bid")
    val bid: Float,
)
