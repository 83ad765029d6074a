package api

/**
 * What the pay view model hands to its activity: an API answer to act on, or the final result.
 */
sealed class ApiResponse
