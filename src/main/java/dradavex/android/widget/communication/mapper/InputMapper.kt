/*
 * Turns a response entity of type From into domain type To.
 */
package dradavex.android.widget.communication.mapper

interface InputMapper<From, To> {

    fun transformToDomain(item: From): To

}
