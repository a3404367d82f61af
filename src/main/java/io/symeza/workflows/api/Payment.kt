/*
 * Payment identifier with the list of status updates recorded for it.
 */
package io.symeza.workflows.api

data class Payment(
    val paymentId: String,
    val statusHistory: List<PaymentStatusUpdate>
)
