/*
 * Registers java.util.HashSet with Corda serialization so HashSet values can be serialized.
 */
package io.symeza.workflows.api.serialisation

import java.util.HashSet

import net.corda.core.serialization.SerializationWhitelist

class TemplateSerializationWhitelist : SerializationWhitelist {
    override val whitelist: List<Class<*>> get() = listOf(HashSet::class.java)
}
