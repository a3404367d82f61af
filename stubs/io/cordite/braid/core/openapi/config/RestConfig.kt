// Small stand-in for the braid REST framework, written for this project, on Vert.x 3.9.
package io.cordite.braid.core.openapi.config

import com.fasterxml.jackson.annotation.JsonIgnore
import io.cordite.braid.core.openapi.auth.AuthSchema
import io.swagger.v3.oas.models.info.Contact
import io.vertx.core.http.HttpMethod
import kotlin.reflect.KFunction

/**
 * The REST API: its title (info), description and contact for the OpenAPI document, where the paths
 * (basePath) and the document (openApiPath) are served, and the token auth. [paths] holds what the
 * services registered through [withPaths]; it is not part of the JSON form of the config.
 */
data class RestConfig(
    val info: String = "",
    val description: String = "",
    val basePath: String = "/api/rest",
    val openApiPath: String = "/api",
    val contact: Contact = Contact(),
    val debug: Boolean = false,
    val authSchema: AuthSchema = AuthSchema.None,
    val jwtSecret: String = "",
    @get:JsonIgnore val paths: List<RestPath> = emptyList(),
) {
    @get:JsonIgnore
    val restPath: String get() = basePath

    fun withAuthSchema(authSchema: AuthSchema) = copy(authSchema = authSchema)
    fun withJwtSecret(jwtSecret: String) = copy(jwtSecret = jwtSecret)

    /** Adds the paths that [fn] declares: withPaths { group("x") { protected { post("/x", ::fn) } } } */
    fun withPaths(fn: PathsBuilder.() -> Unit): RestConfig = copy(paths = paths + PathsBuilder().apply(fn).paths)

    override fun toString() =
        "RestConfig(info=$info, basePath=$basePath, openApiPath=$openApiPath, debug=$debug, " +
            "authSchema=$authSchema, jwtSecret=${"*".repeat(jwtSecret.length)}, paths=${paths.map { "${it.method} ${it.path}" }})"
}

/**
 * One REST path: [fn] is a bound function reference (e.g. ::createTokenType inside the service).
 * Path segments are written :name or {name}; they bind @PathParam parameters.
 */
data class RestPath(val method: HttpMethod, val path: String, val fn: KFunction<*>, val group: String, val protected: Boolean)

@DslMarker
annotation class RestPathsDsl

@RestPathsDsl
class PathsBuilder internal constructor() {
    internal val paths = mutableListOf<RestPath>()
    fun group(name: String, fn: GroupBuilder.() -> Unit) = GroupBuilder(name, paths).fn()
}

@RestPathsDsl
class GroupBuilder internal constructor(private val name: String, private val paths: MutableList<RestPath>) {
    /** Paths that answer without a token. */
    fun unprotected(fn: RoutesBuilder.() -> Unit) = RoutesBuilder(name, false, paths).fn()
    /** Paths that need "Authorization: Bearer <jwt>" when token auth is on. */
    fun protected(fn: RoutesBuilder.() -> Unit) = RoutesBuilder(name, true, paths).fn()
}

@RestPathsDsl
class RoutesBuilder internal constructor(
    private val group: String,
    private val protected: Boolean,
    private val paths: MutableList<RestPath>,
) {
    fun get(path: String, fn: KFunction<*>) { paths += RestPath(HttpMethod.GET, path, fn, group, protected) }
    fun post(path: String, fn: KFunction<*>) { paths += RestPath(HttpMethod.POST, path, fn, group, protected) }
}
