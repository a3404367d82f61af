/*
 * Configures single-account username/password authentication: build requires non-blank username,
 * password and jwtSecret, then returns a factory that creates a BasicAuthProvider for a given
 * Vertx, while toString gives JSON with secrets masked.
 */
package io.symeza.workflows.braid

import io.symeza.workflows.commons.braid.auth.BasicAuthProvider
import io.vertx.core.Vertx
import io.vertx.core.json.Json
import io.vertx.ext.auth.AuthProvider
import net.corda.core.contracts.requireThat

/**
 * basic username/password authentication
 */
data class SimpleAuthConfig(val username: String = "", val password: String = "", override val jwtSecret: String = "") : AuthConfig() {
    companion object {
        val anyChar = ".".toRegex()
    }

    override val name: String = "simple"
    override fun build(): (Vertx) -> AuthProvider {
        requireThat {
            "username is not empty" using username.isNotBlank()
            "password is not empty" using password.isNotBlank()
            "jwtSecret is not empty" using jwtSecret.isNotBlank()
        }
        return { BasicAuthProvider(username, password) }
    }

    override fun toString(): String {
        // Every character other than a line break becomes "*", so a password "abc" prints as "***"
        // and only its length shows.
        val maskedConfig = copy(password = anyChar.replace(password, "*"), jwtSecret = anyChar.replace(jwtSecret, "*"))
        return Json.encode(maskedConfig)
    }
}
