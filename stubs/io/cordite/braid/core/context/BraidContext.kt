// Small stand-in for the braid REST framework, written for this project, on Vert.x 3.9.
package io.cordite.braid.core.context

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.KotlinModule
import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.Vertx
import io.vertx.ext.auth.AuthProvider

/**
 * What a server runs with: its Vertx (made on first use), the JSON mapper for bodies and results,
 * and, when given, the auth provider that checks logins.
 */
open class BraidContext protected constructor(
    authProviderFactory: ((Vertx) -> AuthProvider)?,
    mapperFactory: () -> ObjectMapper,
) {
    private val lazyVertx = lazy { Vertx.vertx() }
    val vertx: Vertx by lazyVertx
    val authProvider: AuthProvider? by lazy { authProviderFactory?.invoke(vertx) }
    val mapper: ObjectMapper by lazy { mapperFactory().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS) }

    fun encode(value: Any): String = mapper.writeValueAsString(value)
    fun <T> decodeValue(json: String, clazz: Class<T>): T = mapper.readValue(json, clazz)

    /** Closes the Vertx, if one was made. */
    fun close(): Future<Void> {
        if (!lazyVertx.isInitialized()) return Future.succeededFuture()
        val promise = Promise.promise<Void>()
        vertx.close(promise)
        return promise.future()
    }

    companion object {
        fun create(): BraidContext = BraidContext(null) { jsonMapper() }

        /** [base] with the Kotlin module (constructors, default values) and java.time as ISO strings. */
        internal fun jsonMapper(base: ObjectMapper = ObjectMapper()): ObjectMapper = base
            .registerModule(KotlinModule())
            .registerModule(JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
    }
}
