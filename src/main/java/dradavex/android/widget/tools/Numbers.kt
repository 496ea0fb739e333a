/*
 * Turns a Float into a display string with locale-aware grouping and a fixed range of fraction
 * digits, plus an optional leading plus sign or trailing percent sign.
 */
package dradavex.android.widget.tools

import java.text.NumberFormat

fun Float.format(maxFractionSize: Int = 2, minFractionSize: Int = 2, plusSign: Boolean = false, addPercent: Boolean = false, limit: Boolean = true): String {
    val numberFormat = NumberFormat.getInstance()
    numberFormat.maximumFractionDigits = maxFractionSize
    numberFormat.minimumFractionDigits = minFractionSize
    // When limit is false, Float.toString is used, so the fraction limits and grouping do not
    // apply.
    val numberString = if (limit) {
        numberFormat.format(this)
    } else {
        this.toString()
    }
    val result: String
    // A plus sign is added only for positive values and only without addPercent, e.g. 1.5 with
    // plusSign gives "+1.50"; zero never gets one.
    if (this > 0) {
        result = if (addPercent) {
            "$numberString%"
        } else {
            "${if (plusSign) "+" else ""}$numberString"
        }
    } else {
        result = if (addPercent) {
            "$numberString%"
        } else {
            numberString
        }
    }

    return result
}
