/*
 * Holds a single creditor reference as plain text.
 */
package io.symeza.workflows.api

data class CreditorReferenceInformation(
    val reference: String,
)
