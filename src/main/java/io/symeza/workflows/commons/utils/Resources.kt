/*
 * Reads a resource from the system class loader into one string; a missing resource fails the
 * require.
 */
package io.symeza.workflows.commons.utils

import java.util.Scanner

object Resources {
    fun loadResourceAsString(path: String) : String =
            ClassLoader.getSystemClassLoader().getResourceAsStream(path).use { inputStream ->
                 require(inputStream != null) {"did not locate resource $path"}

                // The \A delimiter makes the whole stream one token, and empty input returns an
                // empty string.
                val s = Scanner(inputStream).useDelimiter("\\A")
                return if (s.hasNext()) s.next() else ""
            }
}
