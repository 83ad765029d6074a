/*
 * An ApiResult that carries only an error code, which may be null.
 */
package api

class ApiErrorResponse(val code: String?) : ApiResult()
