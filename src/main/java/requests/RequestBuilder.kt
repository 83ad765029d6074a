/*
 * A JSON map used as a request body; InstrumentsApi puts its fields here.
 */
package requests

import model.JsonMap

class RequestBuilder : JsonMap()
