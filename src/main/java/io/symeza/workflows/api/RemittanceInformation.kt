/*
 * Wraps a single creditor reference information value.
 */
package io.symeza.workflows.api

data class RemittanceInformation(
    val creditorReferenceInformation: CreditorReferenceInformation,
)
