// Small stand-in for the braid REST framework, written for this project, on Vert.x 3.9.
package io.cordite.braid.core.async

import io.vertx.core.Future
import java.util.concurrent.CountDownLatch

/** Blocks the calling thread (never call it on a Vert.x event loop) until the future completes; rethrows its failure. */
fun <T> Future<T>.getOrThrow(): T {
    val latch = CountDownLatch(1)
    onComplete { latch.countDown() }
    latch.await()
    if (failed()) throw cause()
    return result()
}
