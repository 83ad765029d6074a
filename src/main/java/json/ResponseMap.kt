/*
 * An empty JSON map type used to hold a response's keys.
 */
package json

import model.JsonMap

class ResponseMap : JsonMap()
