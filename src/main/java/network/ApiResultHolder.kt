/*
 * Pairs a parsed response payload with its HTTP code and its raw body text.
 */
package network

import app.sdkdata.SdkDataPayload

class ApiResultHolder(val payload: SdkDataPayload, val code: Int, val message: String?)
