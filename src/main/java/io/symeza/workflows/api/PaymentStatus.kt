/*
 * The three statuses a payment status update can carry.
 */
package io.symeza.workflows.api

enum class PaymentStatus {
    CREATED,
    ACCEPTED,
    REJECTED
}
