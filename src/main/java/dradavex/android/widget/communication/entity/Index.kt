/*
 * Wraps the index object found under the JSON key "Value".
 */
package dradavex.android.widget.communication.entity

import com.google.gson.annotations.SerializedName

data class Index(
    @SerializedName("Value")
    val value: CommonIndex,
)
