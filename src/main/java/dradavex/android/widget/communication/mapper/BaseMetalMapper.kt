/*
 * Builds widget MetalData from a base-metal response entity under the constructor's code,
 * formatting bid and ask as two-decimal strings and appending a percent sign to the raw change
 * percentage.
 */
package dradavex.android.widget.communication.mapper

import dradavex.android.widget.communication.entity.BaseMetalEntity
import dradavex.android.widget.data.MetalData
import dradavex.android.widget.tools.format

class BaseMetalMapper(private val code: String): InputMapper<BaseMetalEntity, MetalData> {

    override fun transformToDomain(item: BaseMetalEntity): MetalData {
        val metal = item.item
        return MetalData(
            code,
            metal.bid.format(),
            metal.ask.format(),
            metal.change,
            "${metal.changePercentage}%",
            metal.timestamp
        )
    }
}
