package api

/**
 * What the pay API answered, by what the SDK does next.
 */
sealed class ApiResult
