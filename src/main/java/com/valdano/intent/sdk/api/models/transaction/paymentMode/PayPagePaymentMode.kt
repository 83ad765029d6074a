package com.valdano.intent.sdk.api.models.transaction.paymentMode

import kotlinx.parcelize.Parcelize

/**
 * Instead of passing a specific payment mode, to let user take payment options from pay page, use this class.
 */
@Parcelize
object PayPagePaymentMode : PaymentMode(B2bPgPaymentModeType.PAY_PAGE)
