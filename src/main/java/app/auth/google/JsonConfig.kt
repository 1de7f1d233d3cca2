/*
 * A Json builder action that lets the models parse answers carrying fields they don't declare.
 */
package app.auth.google

import kotlinx.serialization.json.JsonBuilder

/** The JSON settings of the web clients: answers may hold more fields than their models. */
object JsonConfig : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
    }
}
