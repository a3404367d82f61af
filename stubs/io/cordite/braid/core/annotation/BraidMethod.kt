// Small stand-in for the braid REST framework, written for this project, on Vert.x 3.9.
package io.cordite.braid.core.annotation

import kotlin.reflect.KClass

/** Describes a REST method; the description goes into the OpenAPI document. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class BraidMethod(val description: String = "", val returnType: KClass<*> = Any::class)
