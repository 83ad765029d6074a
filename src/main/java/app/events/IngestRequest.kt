/*
 * Holds the token, raw event strings and factory for one ingestion call.
 */
package app.events

import core.ObjectFactory

internal class IngestRequest(
    val authToken: String?,
    val events: Array<String>,
    val objectFactory: ObjectFactory
)
