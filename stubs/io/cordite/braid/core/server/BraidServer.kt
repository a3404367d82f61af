// Small stand-in for the braid REST framework, written for this project, on Vert.x 3.9.
package io.cordite.braid.core.server

import com.fasterxml.jackson.databind.ObjectMapper
import io.cordite.braid.core.config.BraidConfig
import io.cordite.braid.core.context.BraidContext
import io.cordite.braid.core.openapi.auth.AuthSchema
import io.cordite.braid.core.openapi.config.RestPath
import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.http.HttpMethod
import io.vertx.core.http.HttpServer
import io.vertx.core.http.HttpServerOptions
import io.vertx.core.json.Json
import io.vertx.core.json.JsonObject
import io.vertx.core.net.PemKeyCertOptions
import io.vertx.core.net.SelfSignedCertificate
import io.vertx.ext.auth.AuthProvider
import io.vertx.ext.auth.JWTOptions
import io.vertx.ext.auth.PubSecKeyOptions
import io.vertx.ext.auth.jwt.JWTAuth
import io.vertx.ext.auth.jwt.JWTAuthOptions
import io.vertx.ext.web.Router
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.handler.BodyHandler
import org.slf4j.LoggerFactory
import java.lang.reflect.InvocationTargetException
import javax.ws.rs.PathParam
import javax.ws.rs.QueryParam
import kotlin.reflect.KParameter
import kotlin.reflect.jvm.javaType

/** A running HTTP(S) server with the REST paths of a [BraidConfig]. */
class BraidServer private constructor(private val httpServer: HttpServer) {

    fun stop(): Future<Void> {
        val promise = Promise.promise<Void>()
        httpServer.close(promise)
        return promise.future()
    }

    companion object {
        private val log = LoggerFactory.getLogger(BraidServer::class.java)
        private const val HOST = "127.0.0.1" // loopback only: the start logs the API as localhost

        /**
         * This stub serves only the registered REST paths, the login path and the OpenAPI
         * document. The braid framework also serves JSON-RPC services over websockets, which
         * nothing here provides, although the websocket size options are still applied.
         */
        internal fun start(config: BraidConfig, context: BraidContext): Future<BraidServer> {
            val promise = Promise.promise<BraidServer>()
            try {
                val rest = config.restConfig
                val vertx = context.vertx
                val mapper = context.mapper
                val authProvider = context.authProvider
                val jwt = if (authProvider != null && rest.authSchema == AuthSchema.Token) {
                    require(rest.jwtSecret.isNotEmpty()) { "token auth needs a jwtSecret" }
                    JWTAuth.create(vertx, JWTAuthOptions().addPubSecKey(
                        PubSecKeyOptions().setAlgorithm("HS256").setPublicKey(rest.jwtSecret).setSymmetric(true)))
                } else null

                val router = Router.router(vertx)
                router.route().handler(BodyHandler.create(false))
                if (jwt != null) router.post(rest.basePath + "/login").handler { login(it, authProvider!!, jwt) }
                rest.paths.forEach { path ->
                    val route = router.route(path.method, rest.basePath + path.path.replace(Regex("\\{([^}/]+)}"), ":$1"))
                    if (jwt != null && path.protected) route.handler { requireToken(it, jwt) }
                    route.handler { invoke(it, path, mapper) }
                }
                val openApi = openApiJson(config, jwt != null)
                router.get(rest.openApiPath).handler { sendJson(it, 200, openApi) }
                router.route().failureHandler { ctx ->
                    val status = if (ctx.statusCode() > 0) ctx.statusCode() else 500
                    if (status == 500) log.warn("${ctx.request().method()} ${ctx.request().path()} failed", ctx.failure())
                    sendError(ctx, status, ctx.failure()?.toString() ?: "failed")
                }

                val http = config.httpServerConfig
                val options = HttpServerOptions()
                    .setMaxWebsocketFrameSize(http.websocketFrameSize)
                    .setMaxWebsocketMessageSize(http.websocketMessageSize)
                if (http.tlsEnabled) {
                    options.isSsl = true
                    options.keyCertOptions = if (http.certPath != null && http.keyPath != null) {
                        PemKeyCertOptions().setCertPath(http.certPath).setKeyPath(http.keyPath)
                    } else {
                        log.warn("TLS enabled without certPath and keyPath: using a self-signed certificate")
                        SelfSignedCertificate.create("localhost").keyCertOptions()
                    }
                }
                vertx.createHttpServer(options).requestHandler(router).listen(config.port, HOST) { ar ->
                    if (ar.succeeded()) {
                        log.info("listening on ${if (http.tlsEnabled) "https" else "http"}://$HOST:${config.port}${rest.basePath} with ${rest.paths.size} paths")
                        promise.complete(BraidServer(ar.result()))
                    } else {
                        promise.fail(ar.cause())
                    }
                }
            } catch (err: Throwable) {
                promise.tryFail(err)
            }
            return promise.future()
        }

        /** POST {"username","password"}: checked by the auth provider, answered with a JWT (a JSON string). */
        private fun login(ctx: RoutingContext, authProvider: AuthProvider, jwt: JWTAuth) {
            val credentials = try {
                ctx.bodyAsJson ?: throw IllegalArgumentException("no body")
            } catch (err: Throwable) {
                return sendError(ctx, 400, "expected a JSON body with username and password")
            }
            authProvider.authenticate(credentials) { ar ->
                if (ar.succeeded()) {
                    val token = jwt.generateToken(ar.result().principal() ?: JsonObject(), JWTOptions().setAlgorithm("HS256"))
                    sendJson(ctx, 200, Json.encode(token))
                } else {
                    sendError(ctx, 401, "authentication failed")
                }
            }
        }

        private fun requireToken(ctx: RoutingContext, jwt: JWTAuth) {
            val header = ctx.request().getHeader("Authorization")
            if (header == null || !header.startsWith("Bearer ", ignoreCase = true)) {
                return sendError(ctx, 401, "missing bearer token")
            }
            jwt.authenticate(JsonObject().put("jwt", header.substring(7).trim())) { ar ->
                if (ar.succeeded()) {
                    ctx.setUser(ar.result())
                    ctx.next()
                } else {
                    sendError(ctx, 401, "invalid token")
                }
            }
        }

        /** Binds the parameters, calls the function on a worker thread, awaits a Future result, answers JSON. */
        private fun invoke(ctx: RoutingContext, path: RestPath, mapper: ObjectMapper) {
            val args = try {
                bindArguments(ctx, path, mapper)
            } catch (err: Throwable) {
                return sendError(ctx, 400, err.message ?: err.toString())
            }
            ctx.vertx().executeBlocking<Any?>({ promise ->
                val result = try {
                    path.fn.callBy(args)
                } catch (err: InvocationTargetException) {
                    throw err.targetException
                }
                if (result is Future<*>) {
                    result.onComplete { ar -> if (ar.succeeded()) promise.complete(ar.result()) else promise.fail(ar.cause()) }
                } else {
                    promise.complete(result)
                }
            }, false) { ar ->
                if (ar.failed()) {
                    log.warn("${path.method} ${path.path} failed", ar.cause())
                    return@executeBlocking sendError(ctx, 500, ar.cause().message ?: ar.cause().toString())
                }
                val json = try {
                    mapper.writeValueAsString(ar.result().takeUnless { it == Unit })
                } catch (err: Throwable) {
                    log.warn("${path.method} ${path.path}: could not encode the result", err)
                    return@executeBlocking sendError(ctx, 500, "could not encode the result: ${err.message}")
                }
                sendJson(ctx, 200, json)
            }
        }

        /**
         * @PathParam from the path, @QueryParam from the query; other parameters come from the query by
         * their name for GET, else from the JSON body (the whole body for one such parameter, its
         * fields by name for several). Absent values: the Kotlin default, else null, else 400.
         */
        private fun bindArguments(ctx: RoutingContext, path: RestPath, mapper: ObjectMapper): Map<KParameter, Any?> {
            val params = path.fn.parameters
            require(params.all { it.kind == KParameter.Kind.VALUE }) { "${path.fn.name} must be a bound function reference" }
            val annotations = parameterAnnotations(path.fn)
            val bodyParams = params.filterIndexed { i, _ ->
                path.method != HttpMethod.GET && annotations[i].none { it is PathParam || it is QueryParam }
            }
            val body = ctx.bodyAsString?.takeIf { it.isNotBlank() }
            val bodyFields = if (bodyParams.size > 1 && body != null) mapper.readTree(body) else null
            val args = mutableMapOf<KParameter, Any?>()
            for ((i, p) in params.withIndex()) {
                val type = mapper.constructType(p.type.javaType)
                val pathParam = annotations[i].filterIsInstance<PathParam>().firstOrNull()
                val queryParam = annotations[i].filterIsInstance<QueryParam>().firstOrNull()
                val value: Any? = when {
                    pathParam != null -> ctx.pathParam(pathParam.value)?.let { mapper.convertValue<Any?>(it, type) }
                    queryParam != null -> ctx.queryParam(queryParam.value).firstOrNull()?.let { mapper.convertValue<Any?>(it, type) }
                    p !in bodyParams -> ctx.queryParam(p.name).firstOrNull()?.let { mapper.convertValue<Any?>(it, type) }
                    bodyFields != null -> bodyFields.get(p.name)?.let { mapper.readerFor(type).readValue<Any?>(it) }
                    bodyParams.size == 1 && body != null -> mapper.readerFor(type).readValue<Any?>(body)
                    else -> null
                }
                when {
                    value != null -> args[p] = value
                    p.isOptional -> Unit
                    p.type.isMarkedNullable -> args[p] = null
                    else -> throw IllegalArgumentException("missing parameter ${pathParam?.value ?: queryParam?.value ?: p.name}")
                }
            }
            return args
        }

        private fun sendJson(ctx: RoutingContext, status: Int, json: String) {
            ctx.response().setStatusCode(status).putHeader("Content-Type", "application/json").end(json)
        }

        private fun sendError(ctx: RoutingContext, status: Int, message: String) {
            if (!ctx.response().ended()) sendJson(ctx, status, JsonObject().put("message", message).encode())
        }
    }
}
