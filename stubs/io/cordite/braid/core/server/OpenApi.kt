// Small stand-in for the braid REST framework, written for this project, on Vert.x 3.9.
package io.cordite.braid.core.server

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import io.cordite.braid.core.annotation.BraidMethod
import io.cordite.braid.core.config.BraidConfig
import io.swagger.v3.oas.models.Components
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.Paths
import io.swagger.v3.oas.models.info.Info
import io.swagger.v3.oas.models.media.ArraySchema
import io.swagger.v3.oas.models.media.BooleanSchema
import io.swagger.v3.oas.models.media.Content
import io.swagger.v3.oas.models.media.IntegerSchema
import io.swagger.v3.oas.models.media.MediaType
import io.swagger.v3.oas.models.media.NumberSchema
import io.swagger.v3.oas.models.media.ObjectSchema
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.media.StringSchema
import io.swagger.v3.oas.models.parameters.Parameter
import io.swagger.v3.oas.models.parameters.RequestBody
import io.swagger.v3.oas.models.responses.ApiResponse
import io.swagger.v3.oas.models.responses.ApiResponses
import io.swagger.v3.oas.models.security.SecurityRequirement
import io.swagger.v3.oas.models.security.SecurityScheme
import io.vertx.core.Future
import io.vertx.core.http.HttpMethod
import java.lang.reflect.Method
import java.time.temporal.Temporal
import java.util.UUID
import javax.ws.rs.PathParam
import javax.ws.rs.QueryParam
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KType
import kotlin.reflect.jvm.javaMethod
import io.swagger.v3.oas.annotations.Operation as OperationAnnotation

/** The function's Java method and the methods it overrides (their annotations count too). */
private fun declarations(fn: KFunction<*>): List<Method> {
    val method = fn.javaMethod ?: return emptyList()
    val found = mutableListOf<Method>()
    val seen = mutableSetOf<Class<*>>()
    val queue = ArrayDeque(listOf<Class<*>>(method.declaringClass))
    while (queue.isNotEmpty()) {
        val cls = queue.removeFirst()
        if (!seen.add(cls)) continue
        try { found += cls.getDeclaredMethod(method.name, *method.parameterTypes) } catch (_: NoSuchMethodException) { }
        cls.superclass?.let { queue += it }
        queue += cls.interfaces
    }
    return found
}

/** The annotations of each value parameter of [fn], including those on overridden declarations. */
internal fun parameterAnnotations(fn: KFunction<*>): List<List<Annotation>> {
    val methods = declarations(fn)
    return fn.parameters.mapIndexed { i, p ->
        p.annotations + methods.flatMap { m -> m.parameterAnnotations.getOrNull(i)?.toList() ?: emptyList() }
    }
}

private fun <T : Annotation> methodAnnotation(fn: KFunction<*>, type: Class<T>): T? =
    declarations(fn).firstNotNullOfOrNull { it.getAnnotation(type) }

private fun schemaOf(type: KType?): Schema<*> {
    val cls = (type?.classifier as? KClass<*>)?.javaObjectType ?: return ObjectSchema()
    return when {
        Future::class.java.isAssignableFrom(cls) -> schemaOf(type.arguments.firstOrNull()?.type)
        cls == Integer::class.java || cls == java.lang.Long::class.java || cls == java.lang.Short::class.java -> IntegerSchema()
        Number::class.java.isAssignableFrom(cls) -> NumberSchema()
        cls == java.lang.Boolean::class.java -> BooleanSchema()
        CharSequence::class.java.isAssignableFrom(cls) || Temporal::class.java.isAssignableFrom(cls) || cls == UUID::class.java -> StringSchema()
        cls.isEnum -> StringSchema()._enum(cls.enumConstants.map { it.toString() })
        Collection::class.java.isAssignableFrom(cls) || cls.isArray -> ArraySchema().items(schemaOf(type.arguments.firstOrNull()?.type))
        else -> ObjectSchema().title(cls.simpleName)
    }
}

private fun json(schema: Schema<*>) = Content().addMediaType("application/json", MediaType().schema(schema))

@JsonIgnoreProperties("exampleSetFlag")
private abstract class SchemaMixin // hides a swagger-models internal flag

private val openApiMapper = ObjectMapper()
    .setSerializationInclusion(JsonInclude.Include.NON_NULL)
    .enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING)
    .addMixIn(Schema::class.java, SchemaMixin::class.java)
    .addMixIn(MediaType::class.java, SchemaMixin::class.java)

/** An OpenAPI 3 document of the registered paths (and of the login path when token auth is on). */
internal fun openApiJson(config: BraidConfig, withAuth: Boolean): String {
    val rest = config.restConfig
    val api = OpenAPI()
        .info(Info().title(rest.info).description(rest.description).contact(rest.contact).version("1.0"))
        .paths(Paths())
    if (withAuth) {
        api.components(Components().addSecuritySchemes("bearerAuth",
            SecurityScheme().type(SecurityScheme.Type.HTTP).scheme("bearer").bearerFormat("JWT")))
        val credentials = ObjectSchema().addProperties("username", StringSchema()).addProperties("password", StringSchema())
        api.paths.addPathItem(rest.basePath + "/login", PathItem().post(Operation().operationId("login").addTagsItem("auth")
            .summary("log in; answers the JWT that protected paths need as 'Authorization: Bearer <jwt>'")
            .requestBody(RequestBody().required(true).content(json(credentials)))
            .responses(ApiResponses().addApiResponse("200", ApiResponse().description("the JWT").content(json(StringSchema()))))))
    }
    for (path in config.restConfig.paths) {
        val fn = path.fn
        val braidMethod = methodAnnotation(fn, BraidMethod::class.java)
        val op = Operation().operationId(fn.name).addTagsItem(path.group)
            .summary(methodAnnotation(fn, OperationAnnotation::class.java)?.summary?.takeIf { it.isNotEmpty() })
            .description(braidMethod?.description?.takeIf { it.isNotEmpty() })
        val body = ObjectSchema()
        val bodyParams = mutableListOf<Schema<*>>()
        parameterAnnotations(fn).zip(fn.parameters).forEach { (annotations, p) ->
            val pathParam = annotations.filterIsInstance<PathParam>().firstOrNull()
            val queryParam = annotations.filterIsInstance<QueryParam>().firstOrNull()
            when {
                pathParam != null -> op.addParametersItem(Parameter().`in`("path").name(pathParam.value).required(true).schema(schemaOf(p.type)))
                queryParam != null || path.method == HttpMethod.GET -> op.addParametersItem(Parameter().`in`("query")
                    .name(queryParam?.value ?: p.name).required(!p.isOptional && !p.type.isMarkedNullable).schema(schemaOf(p.type)))
                else -> schemaOf(p.type).also { bodyParams += it; body.addProperties(p.name, it) }
            }
        }
        if (bodyParams.isNotEmpty()) op.requestBody(RequestBody().required(true).content(json(bodyParams.singleOrNull() ?: body)))
        op.responses(ApiResponses().addApiResponse("200", ApiResponse().description("OK").content(json(schemaOf(fn.returnType)))))
        if (withAuth && path.protected) op.addSecurityItem(SecurityRequirement().addList("bearerAuth"))
        val key = rest.basePath + path.path.replace(Regex(":([^/]+)"), "{$1}")
        val item = api.paths[key] ?: PathItem().also { api.paths.addPathItem(key, it) }
        item.operation(PathItem.HttpMethod.valueOf(path.method.name), op)
    }
    return openApiMapper.writeValueAsString(api)
}
