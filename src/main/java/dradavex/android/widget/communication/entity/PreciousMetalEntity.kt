/*
 * Exposes the quote nested at PreciousMetals.PM as item, reading it through the private wrapper on
 * each access.
 */
package dradavex.android.widget.communication.entity

import com.google.gson.annotations.SerializedName

data class PreciousMetalEntity(
    @SerializedName("PreciousMetals")
    private val metal: Metal
) {
    val item: CommonMetal
        get() = metal.metal
}
