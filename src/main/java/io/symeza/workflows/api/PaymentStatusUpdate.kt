/*
 * Pairs a status with a string payload, and equality is by reference because this is not a data
 * class.
 */
package io.symeza.workflows.api

class PaymentStatusUpdate(
    val status: PaymentStatus,
    val payload: String,
)
