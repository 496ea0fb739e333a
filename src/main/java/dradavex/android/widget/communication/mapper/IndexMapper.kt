/*
 * Builds MetalData from an index response entity under the constructor's code; price is passed
 * through unformatted and the ask slot is always an empty string.
 */
package dradavex.android.widget.communication.mapper

import dradavex.android.widget.communication.entity.IndexEntity
import dradavex.android.widget.data.MetalData

class IndexMapper(private val code: String): InputMapper<IndexEntity, MetalData> {

    override fun transformToDomain(item: IndexEntity): MetalData {
        val index = item.item
        return MetalData(
            code,
            index.price,
            "",
            index.change,
            "${index.pChange}%",
            index.timestamp
        )
    }
}
