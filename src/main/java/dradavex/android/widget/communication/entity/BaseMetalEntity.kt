package dradavex.android.widget.communication.entity

import com.google.gson.annotations.SerializedName

/**
 * Holds the "BM" object nested under the outer "BaseMetals" key.
 */
data class BaseMetal(
    @SerializedName("BM")
    val metal: CommonMetal,
)

data class BaseMetalEntity(
    @SerializedName("BaseMetals")
    private val metal: BaseMetal
) {
    /**
     * Reaches through two JSON wrappers, "BaseMetals" then "BM", to CommonMetal.
     */
    val item: CommonMetal
        get() = metal.metal
}
