/*
 * Wraps the quote object stored under the JSON key "PM".
 */
package dradavex.android.widget.communication.entity

import com.google.gson.annotations.SerializedName

data class Metal(
    @SerializedName("PM")
    val metal: CommonMetal,
)
