/*
 * Unwraps the nested Values.Value JSON path and exposes only the inner CommonIndex as item.
 */
package dradavex.android.widget.communication.entity

import com.google.gson.annotations.SerializedName

data class IndexEntity(
    @SerializedName("Values")
    private val value: Index,
) {
    val item: CommonIndex
        get() = value.value
}
