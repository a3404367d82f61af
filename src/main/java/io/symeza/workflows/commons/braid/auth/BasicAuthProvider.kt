/*
 * Checks a login against one fixed username and password: authenticate reads the username and
 * password fields of authInfo, and on an exact match hands a BasicAuthUser linked to this provider
 * to the handler as a succeeded future.
 */
package io.symeza.workflows.commons.braid.auth

import io.vertx.core.AsyncResult
import io.vertx.core.Future
import io.vertx.core.Handler
import io.vertx.core.json.JsonObject
import io.vertx.ext.auth.AuthProvider
import io.vertx.ext.auth.User

class BasicAuthProvider(private val username: String, private val password: String) :
    AuthProvider {
    companion object {
        private const val USER = "username"
        private const val PASSWORD = "password"
    }

    override fun authenticate(authInfo: JsonObject, resultHandler: Handler<AsyncResult<User>?>) {
        try {
            val user = authInfo.getString(USER) ?: throw IllegalStateException("no $USER field")
            val pwd = authInfo.getString(PASSWORD) ?: throw IllegalStateException("no $PASSWORD field")
            if (user == username && pwd == password) {
                val u = BasicAuthUser(username)
                u.setAuthProvider(this)
                resultHandler.handle(Future.succeededFuture(u))
            } else {
                throw IllegalStateException("authentication failed")
            }
        } catch (err: Throwable) {
            resultHandler.handle(Future.failedFuture(err))
        }
    }
}
