/*
 * Builds widget MetalData from a precious-metal response entity under the constructor's code, with
 * the same field layout as the base-metal mapping.
 */
package dradavex.android.widget.communication.mapper

import dradavex.android.widget.communication.entity.PreciousMetalEntity
import dradavex.android.widget.data.MetalData
import dradavex.android.widget.tools.format

class PreciousMetalMapper(private val code: String): InputMapper<PreciousMetalEntity, MetalData> {

    override fun transformToDomain(item: PreciousMetalEntity): MetalData {
        val metal = item.item
        // Bid and ask get exactly two decimals with locale grouping, e.g. 1234.5 gives "1,234.50"
        // in an English locale.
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
