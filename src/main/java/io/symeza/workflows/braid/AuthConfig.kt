/*
 * Describes an authentication setup that Jackson reads, where the providerName property picks the
 * subtype ("simple" gives SimpleAuthConfig), and build returns a factory making an AuthProvider
 * from a Vertx instance.
 */
package io.symeza.workflows.braid

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import io.vertx.core.Vertx
import io.vertx.ext.auth.AuthProvider

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "providerName")
@JsonSubTypes(JsonSubTypes.Type(value = SimpleAuthConfig::class, name = "simple"))
abstract class AuthConfig {
    /**
     * Kept out of JSON, so providerName alone names the subtype.
     */
    @get:JsonIgnore
    abstract val name : String
    abstract val jwtSecret : String
    abstract fun build() : (Vertx) -> AuthProvider
}
