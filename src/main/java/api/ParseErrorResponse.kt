/*
 * An ApiResult that carries only a nullable message.
 */
package api

class ParseErrorResponse(val message: String?) : ApiResult()
