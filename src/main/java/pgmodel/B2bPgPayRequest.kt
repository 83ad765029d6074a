/*
 * An empty JSON map type used for a pay request.
 */
package pgmodel

import model.JsonMap

class B2bPgPayRequest : JsonMap()
