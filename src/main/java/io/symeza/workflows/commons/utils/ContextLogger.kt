/*
 * Gives a logger named after the class that encloses the receiver's class.
 */
package io.symeza.workflows.commons.utils

import org.slf4j.Logger
import org.slf4j.LoggerFactory

fun Any.contextLogger() : Logger {
    return LoggerFactory.getLogger(this::class.java.enclosingClass)
}
