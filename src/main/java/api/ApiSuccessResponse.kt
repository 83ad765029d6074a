/*
 * Wraps an ApiResult as the ApiResponse that means the API answered.
 */
package api

class ApiSuccessResponse(val apiData: ApiResult) : ApiResponse()
