// Small stand-in for the braid REST framework, written for this project, on Vert.x 3.9.
package io.cordite.braid.core.openapi.auth

/** Token: a JWT from the login path is needed for protected paths. None: everything is open. */
enum class AuthSchema { Token, None }
