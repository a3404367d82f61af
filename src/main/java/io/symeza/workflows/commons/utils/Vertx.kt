/*
 * Bridges Corda and Vert.x futures. One copies a CordaFuture's outcome into a Vert.x promise. The
 * other observes failures without changing the result.
 */
package io.symeza.workflows.commons.utils

import io.vertx.core.Future
import io.vertx.core.Promise

import net.corda.core.concurrent.CordaFuture
import net.corda.core.utilities.getOrThrow

fun <T> CordaFuture<T>.toVertxFuture() : Future<T> {
    val result = Promise.promise<T>()
    this.then { f ->
        try{
            // getOrThrow rethrows a failure, so the promise fails.
            result.complete(f.getOrThrow())
        } catch (err: Throwable) {
            result.fail(err)
        }
    }

    return result.future()
}


fun <T> Future<T>.catch(fn: (Throwable) -> Unit) : Future<T> {
    val result = Promise.promise<T>()

    this.setHandler {
        try {
            if(it.failed()) {
                fn(it.cause())
            }

            // If fn throws, that error fails the result instead.
            result.handle(it)
        } catch (err: Throwable) {
            result.fail(err)
        }
    }

    return result.future()
}
