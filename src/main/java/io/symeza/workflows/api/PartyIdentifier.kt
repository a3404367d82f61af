/*
 * Value pair of a party's name and its legal entity identifier.
 */
package io.symeza.workflows.api

data class PartyIdentifier(
    val name: String,
    val legalEntityIdentifier: String,
)
