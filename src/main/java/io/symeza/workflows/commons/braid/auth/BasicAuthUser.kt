/*
 * Represents the user that BasicAuthProvider authenticates: principal exposes the name under the
 * "user" key, and any permission check succeeds.
 */
package io.symeza.workflows.commons.braid.auth

import io.vertx.core.AsyncResult
import io.vertx.core.Future
import io.vertx.core.Handler
import io.vertx.core.json.JsonObject
import io.vertx.ext.auth.AbstractUser
import io.vertx.ext.auth.AuthProvider
import io.vertx.kotlin.core.json.jsonObjectOf

class BasicAuthUser(private val user: String) : AbstractUser() {
    private var authProvider: AuthProvider? = null

    override fun doIsPermitted(
        permission: String?,
        resultHandler: Handler<AsyncResult<Boolean>?>
    ) {
        // only allow this user to do it's thing for now
        resultHandler.handle(Future.succeededFuture(true))
    }

    /**
     * Stores the provider that authenticated this user, which BasicAuthProvider sets before
     * handing the user out.
     */
    override fun setAuthProvider(authProvider: AuthProvider?) {
        this.authProvider = authProvider
    }

    override fun principal(): JsonObject {
        return jsonObjectOf("user" to user)
    }
}
