/*
 * Maps a PageSpecification to and from a JSON object with integer pageNumber and pageSize fields.
 * The deserializer reads the whole token as a tree, validates its shape through checkNode, and
 * only then builds the object. The serializer writes the same two field names, so its output reads
 * back through the deserializer.
 */
package io.symeza.workflows.commons.utils.jackson

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import net.corda.core.node.services.vault.PageSpecification

/**
 * Both directions use these shared field names, which keeps the written keys and the parsed keys
 * in step.
 */
private const val PAGE_NUMBER = "pageNumber"

private const val PAGE_SIZE = "pageSize"

class PageSpecificationDeserializer : StdDeserializer<PageSpecification>(PageSpecification::class.java) {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): PageSpecification {
        val node = parser.codec.readTree<JsonNode>(parser)

        checkNode(node, parser)

        // The checks above ensure both fields are int nodes, so intValue returns the real values
        // rather than a fallback.
        return PageSpecification(node[PAGE_NUMBER].intValue(), node[PAGE_SIZE].intValue())
    }

    private fun checkNode(node: JsonNode, parser: JsonParser) {
        if (!node.isObject) {
            throw JsonMappingException.from(parser, "expected a JSON object")
        }

        checkHasIntField(PAGE_NUMBER, node, parser)
        checkHasIntField(PAGE_SIZE, node, parser)
    }

    private fun checkHasIntField(fieldName: String, node: JsonNode, parser: JsonParser) {
        if (!node.has(fieldName)) {
            throw JsonMappingException.from(parser, "missing field: $fieldName")
        }

        val intNode = node.get(fieldName)
        // A value beyond int range, such as 3000000000, or a fractional one, such as 2.0, is not
        // an int node and is rejected here.
        if (!intNode.isInt) {
            throw JsonMappingException.from(parser, "expected int field $fieldName")
        }
    }
}

class PageSpecificationSerializer : StdSerializer<PageSpecification>(PageSpecification::class.java) {
    override fun serialize(
        pageSpecification: PageSpecification,
        generator: JsonGenerator,
        serializerProvider: SerializerProvider
    ) {
        generator.writeStartObject()
        try {
            generator.writeNumberField(PAGE_NUMBER, pageSpecification.pageNumber)
            generator.writeNumberField(PAGE_SIZE, pageSpecification.pageSize)
        } finally {
            generator.writeEndObject()
        }
    }
}
