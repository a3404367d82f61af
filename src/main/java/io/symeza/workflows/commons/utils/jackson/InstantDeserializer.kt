/*
 * Reads the current token as a tree and parses a JSON string node into an Instant with
 * Instant.parse, rejecting any other node type with a mapping error.
 */
package io.symeza.workflows.commons.utils.jackson

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import java.time.Instant

class InstantDeserializer : StdDeserializer<Instant>(Instant::class.java) {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): Instant {
        val node = parser.codec.readTree<JsonNode>(parser)
        // Text that is not ISO-8601 still gets past this check and then fails inside
        // Instant.parse.
        if (!node.isTextual) {
            throw JsonMappingException.from(parser, "expected string to deserialize to an Instant")
        }
        return Instant.parse(node.textValue())
    }
}
