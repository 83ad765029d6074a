/*
 * An empty JSON map type used for a pay response.
 */
package pgmodel

import model.JsonMap

class B2bPgPayResponse : JsonMap()
