/*
 * Builds and holds the settings for a Braid server as a data class with JSON-decodable defaults,
 * internal setters that each return a changed copy, and a nested Factory that produces the config
 * for one node. Factory.loadConfig reads JSON from the file named by dasl.config.path, or from a
 * resource named after the node's organisation. It substitutes ${...} placeholders in that JSON,
 * decodes it through BraidContext, then folds a fixed list of overrides over the result. Each
 * override looks up a system property or environment variable and replaces one field through a
 * setter. toBraidConfig turns the final value into the BraidConfig that Braid consumes.
 */
package io.symeza.workflows.braid

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import io.cordite.braid.core.config.BraidConfig
import io.cordite.braid.core.context.BraidContext
import io.cordite.braid.core.http.HttpServerConfig
import io.cordite.braid.core.jsonrpc.JsonRpcConfig
import io.cordite.braid.core.openapi.auth.AuthSchema
import io.cordite.braid.core.openapi.config.RestConfig
import io.symeza.workflows.commons.utils.Resources
import io.symeza.workflows.commons.utils.contextLogger
import io.swagger.v3.oas.models.info.Contact
import net.corda.core.identity.CordaX500Name
import net.corda.core.utilities.seconds
import org.apache.commons.text.StringSubstitutor
import org.apache.logging.log4j.core.lookup.StrSubstitutor
import java.io.File
import java.time.Duration

/**
 * Unknown keys in the decoded JSON are ignored rather than failing the decode. The port defaults
 * to -1 (DASL_BRAID_DISABLED_PORT) and changeAbeyance to five seconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class DaslConfig(
    val port: Int = DASL_BRAID_DISABLED_PORT,
    val auth: AuthConfig? = null,
    val http : HttpServerConfig = HttpServerConfig(),
    val rest: RestConfig = RestConfig(
        info = "DASL API",
        description = """<h4><a href="/rest">REST API</a></h4>
            |<b>Please note:</b> The protected parts of this API require JWT authentication.
            |To activate, execute the <code>login</code> method.
            |Then copy the JWT token and insert it into the <i>Authorize</i> swagger dialog box.
          """.trimMargin().replace("\n",""),
        basePath = "/api/rest",
        openApiPath = "/openapi",
        contact = Contact().name("Example Labs").url("https://devteam.example").email("devops@devteam.example")
    ),
    val jsonrpc: JsonRpcConfig = JsonRpcConfig(),
    val changeAbeyance : Duration = 5.seconds) {

    /**
     * The REST config gets token auth and the JWT secret only when auth is non-null; otherwise
     * rest passes through unchanged. Neither changeAbeyance nor any other auth field is carried
     * into the BraidConfig.
     */
    fun toBraidConfig() : BraidConfig {
        // if there is an auth configuration, add it
        val actualRest = auth?.let { authConfig ->
            rest.withAuthSchema(AuthSchema.Token).withJwtSecret(authConfig.jwtSecret)
        } ?: rest

        return BraidConfig(port, http = http, rest = actualRest, jsonrpc = jsonrpc)
    }

    internal fun setCertPath(value: String) : DaslConfig {
        // Each setter returns a new DaslConfig via copy and leaves this one as it is, which is
        // what lets applyOverrides fold over them.
        return copy(http = http.copy(certPath = value))
    }

    internal fun setKeyPath(value: String) : DaslConfig {
        return copy(http = http.copy(keyPath = value))
    }

    internal fun setTlsEnabled(value: Boolean) : DaslConfig {
        return copy(http = http.copy(tlsEnabled = value))
    }

    internal fun setWebsocketFrameSize(value: Int) : DaslConfig {
        return copy(http = http.copy(websocketFrameSize = value))
    }

    internal fun setWebsocketMessageSize(value: Int) : DaslConfig {
        return copy(http = http.copy(websocketMessageSize = value))
    }

    internal fun setAuthUserName(value: String) : DaslConfig {
        // With no auth yet, a SimpleAuthConfig is created holding just the username. The password
        // and secret setters copy an existing SimpleAuthConfig, so applying the username, password
        // and secret overrides in turn gathers all three in one object. Any other AuthConfig type
        // is kept as it is and only a warning is logged.
        val newAuth = when (auth) {
            null -> SimpleAuthConfig(username = value)
            is SimpleAuthConfig -> auth.copy(username = value)
            else -> {
                log.warn("auth settings already set with ${auth.name}")
                auth
            }
        }
        return copy(auth = newAuth)
    }

    internal fun setAuthPassword(value: String) : DaslConfig {
        val newAuth = when (auth) {
            null -> SimpleAuthConfig(password = value)
            is SimpleAuthConfig -> auth.copy(password = value)
            else -> {
                log.warn("auth settings already set with ${auth.name}")
                auth
            }
        }
        return copy(auth = newAuth)
    }


    internal fun setAuthSecret(value: String) : DaslConfig {
        val newAuth = when (auth) {
            // The secret set here is the one toBraidConfig passes on as the JWT secret.
            null -> SimpleAuthConfig(jwtSecret = value)
            is SimpleAuthConfig -> auth.copy(jwtSecret = value)
            else -> {
                log.warn("auth settings already set with ${auth.name}")
                auth
            }
        }
        return copy(auth = newAuth)
    }

    internal fun setPort(value: Int) : DaslConfig {
        return copy(port = value)
    }

    internal fun setAbeyance(value: Duration) : DaslConfig {
        return copy(changeAbeyance = value)
    }

    internal fun setOpenApiDebug(value: Boolean) : DaslConfig {
        return copy(rest = rest.copy(debug = value))
    }

    fun save(braidContext: BraidContext, file: File) {
        // writeText replaces any existing content of the file with the BraidContext encoding of
        // this config.
        file.writeText(braidContext.encode(this))
        log.info("wrote config to $file")
    }

    companion object {
        /**
         * Each property name is also read as an environment variable by swapping dots for
         * underscores and uppercasing, e.g. dasl.tls.cert.path is also found as
         * DASL_TLS_CERT_PATH.
         */
        const val DASL_CERT_PATH_PROPERTY = "dasl.tls.cert.path"
        const val DASL_KEY_PATH_PROPERTY = "dasl.tls.key.path"
        const val DASL_TLS_ENABLED = "dasl.tls.enabled"
        const val DASL_WEBSOCKET_FRAME_SIZE = "dasl.websocket.frame.size"
        const val DASL_WEBSOCKET_MESSAGE_SIZE = "dasl.websocket.message.size"
        const val DASL_CONFIG_PATH = "dasl.config.path"
        const val DASL_AUTH_USERNAME = "dasl.auth.username"
        const val DASL_AUTH_PASSWORD = "dasl.auth.password"
        const val DASL_AUTH_SECRET = "dasl.auth.secret"
        const val DASL_CHANGE_ABEYANCE = "dasl.change.abeyance"
        const val DASL_PORT = "dasl.port"
        const val DASL_REST_DEBUG = "dasl.rest.debug"

        const val DASL_BRAID_DISABLED_PORT = -1

        private val log = contextLogger()

        fun factory() : Factory = Factory()
        /**
         * Entries in env take precedence over process environment variables with the same key,
         * because the right-hand map wins in a Map plus.
         */
        fun factory(env: Map<String, String>) : Factory = Factory(System.getenv() + env)

        class Factory(environmentMap: Map<String, String> = System.getenv()) {
            // Resolves ${NAME} placeholders inside property values using only the process
            // environment.
            private val textSubstitutor = StringSubstitutor(System.getenv(), "\${", "}")
            // System properties form the base, and environmentMap entries replace any system
            // property with the same key.
            private val fullEnvironmentMap : Map<String,String> = System.getProperties().mapKeys { it.key.toString() }.mapValues { it.value.toString() } + environmentMap
            // backslashes in substituted values are escaped so that the substituted json stays valid
            private val jsonSubstitutor = StrSubstitutor(fullEnvironmentMap.mapValues { it.value.replace("\\", "\\\\") }, "\${", "}")

            // Values are expanded once, when the Factory is built, so getEnvironmentProperty
            // returns already-substituted text.
            private val substitutedEnvironmentMap : Map<String, String> = fullEnvironmentMap.mapValues { textSubstitutor.replace(it.value) }
            // applyOverrides runs these in list order, so each entry sees the result of the
            // earlier ones. String::toBoolean gives true only for "true" in any case. The abeyance
            // is parsed as an ISO-8601 duration such as PT10S. The port entry also passes getPort
            // as its own lookup.
            private val overrides : List<Override<out Any>> = listOf(
                Override(DASL_CERT_PATH_PROPERTY, DaslConfig::setCertPath),
                Override(DASL_KEY_PATH_PROPERTY, DaslConfig::setKeyPath),
                Override(DASL_TLS_ENABLED, DaslConfig::setTlsEnabled, String::toBoolean),
                Override(DASL_WEBSOCKET_FRAME_SIZE, DaslConfig::setWebsocketFrameSize, String::toInt),
                Override(DASL_WEBSOCKET_MESSAGE_SIZE, DaslConfig::setWebsocketMessageSize, String::toInt),
                Override(DASL_AUTH_USERNAME, DaslConfig::setAuthUserName),
                Override(DASL_AUTH_PASSWORD, DaslConfig::setAuthPassword),
                Override(DASL_AUTH_SECRET, DaslConfig::setAuthSecret),
                Override(DASL_PORT, DaslConfig::setPort, String::toInt, this::getPort),
                Override(DASL_CHANGE_ABEYANCE, DaslConfig::setAbeyance, { t -> Duration.parse(t) }),
                Override(DASL_REST_DEBUG, DaslConfig::setOpenApiDebug, String::toBoolean)
            )

            fun loadConfig(nodeName: CordaX500Name, braidContext: BraidContext) : DaslConfig {

                log.info("loading config for $nodeName")
                val braidConfigPath = getConfigProperty(DASL_CONFIG_PATH)
                val resourceName = resourceFileName(nodeName)

                val config = try {
                    // Without dasl.config.path the resource name comes from the organisation, e.g.
                    // "Bank A" gives BankA.json.
                    val json = if (braidConfigPath == null) loadResourceConfig(resourceName) else loadBraidConfigFile(braidConfigPath)
                    braidContext.decodeValue(json, DaslConfig::class.java)

                } catch (err : Throwable) {
                    // Any Throwable falls back to the defaults, whether from a missing file, bad
                    // JSON or a failed decode. Overrides are still applied afterwards, so
                    // properties alone can configure a node.
                    if (braidConfigPath == null) {
                        log.warn("failed to read config from resource file $resourceName: ${err.message}")
                    } else {
                        log.warn("failed to read config from $braidConfigPath: ${err.message}")
                    }
                    DaslConfig()
                }
                return applyOverrides(config, nodeName)
            }

            // either use a system property, or an environment variable, or the default
            internal fun getConfigProperty(propertyName: String, defaultValue: String? = null) : String? {
                // For dasl.port, -Ddasl.port wins over DASL_PORT, and defaultValue is returned
                // only when both are absent.
                return getSystemProperty(propertyName) ?: getEnvironmentProperty(propertyName) ?: defaultValue
            }

            private fun applyOverrides(config: DaslConfig, nodeName: CordaX500Name) : DaslConfig {
                // Each override receives the config produced by the previous one, along with the
                // node name and this Factory for its lookups.
                return overrides.fold(config) { acc, override -> override.apply(acc, nodeName, this) }
            }

            /**
             * read a local braid config file, and run the substitutions
             */
            private fun loadBraidConfigFile(braidConfigPath: String): String {
                val json = File(braidConfigPath).readText()
                // Neither the raw nor the transformed json is logged, since both may hold secrets.
                log.info("read config of ${json.length} characters")
                // Placeholders are replaced before decoding, so they may stand anywhere in the
                // text; a placeholder with no matching entry is left as it is.
                val transformed = replaceEnvVariablesInJson(json)
                log.info("substituted environment variables in config")
                log.info("read config from $braidConfigPath")
                return transformed
            }

            /**
             * load a resource configuration file, and run the substitutions
             */
            private fun loadResourceConfig(resourceName: String): String {
                val json = Resources.loadResourceAsString(resourceName)
                log.info("read config of ${json.length} characters")
                val transformed = replaceEnvVariablesInJson(json)
                log.info("substituted environment variables in config")
                log.info("read resource config from resource $resourceName")
                return transformed
            }

            /**
             * evaluate all the substitutions
             */
            private fun replaceEnvVariablesInJson(text: String): String {
                // Lookup uses fullEnvironmentMap with backslashes doubled. For example, a value
                // C:\certs is inserted as C:\\certs, which the JSON decoder reads back as
                // C:\certs.
                return jsonSubstitutor.replace(text)
            }

            private fun replaceEnvVariablesInText(text: String) : String {
                return textSubstitutor.replace(text)
            }

            private fun compactOrgName(nodeName: CordaX500Name): String {
                // Only spaces are removed and other characters stay, so "Bank A" becomes "BankA".
                return nodeName.organisation.replace(" ", "")
            }

            private fun resourceFileName(nodeName: CordaX500Name): String {
                return compactOrgName(nodeName) + ".json"
            }

            private fun getSystemProperty(propertyName: String): String? {
                // The property's value has ${...} expanded against the process environment before
                // it is returned.
                return System.getProperty(propertyName)?.let { replaceEnvVariablesInText(it) }?.also {
                    log.info("found system property: $propertyName")
                }
            }

            private fun getEnvironmentProperty(propertyName: String): String? {
                // For example, dasl.rest.debug becomes DASL_REST_DEBUG. The map holds both system
                // properties and environment entries, so a system property with exactly that name
                // also matches.
                val envVariableName = propertyName.replace('.', '_').toUpperCase()
                return substitutedEnvironmentMap[envVariableName]?.also {
                    log.info("found env variable: $envVariableName")
                }
            }

            internal fun getPort(nodeName: CordaX500Name, override: Override<*>): String? {
                // give the operator a chance to configure the port
                // by using braid.<org>.port as an override.
                val org = compactOrgName(nodeName)
                // For organisation "Bank A", braid.BankA.port is checked first, then the
                // override's own name (dasl.port, then DASL_PORT) through getConfigProperty.
                return getSystemProperty("braid.${org}.port") ?: getConfigProperty(override.propertyName)
            }
        }
    }
}
