/*
 * An empty JSON map type whose keys come from parsed response text.
 */
package data

import model.JsonMap

class UserMappingResponse : JsonMap()
