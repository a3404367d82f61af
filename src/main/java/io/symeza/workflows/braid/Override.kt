package io.symeza.workflows.braid

import net.corda.core.identity.CordaX500Name

/**
 * Used when mapping environment variables to DaslConfig properties
 * the assumption is that the overrides are in all-caps and have _ to separate words
 * this is a convention and be overridden using the [getValue] method
 *
 * @param propertyName assuming capital case with _ as the separator
 * @param apply apply the obtained value to the config
 * @param cast convert the obtained string value
 * @param getValue obtain the value
 */
data class Override<T>(val propertyName: String,
                       val apply: (DaslConfig, T) -> DaslConfig,
                       val cast: (String) -> T = { it as T },
                       val getValue: ((CordaX500Name, Override<T>) -> String?)? = null) {
  // A null lookup leaves the config unchanged; otherwise the string is cast and applied. Without
  // a getValue, the value is the applying factory's property (so its environment map counts).
  fun apply(config: DaslConfig, nodeName: CordaX500Name, factory: DaslConfig.Companion.Factory): DaslConfig {
    // The default cast is unchecked, so a wrong T only fails where the value is used.
    val value = if (getValue != null) getValue.invoke(nodeName, this) else factory.getConfigProperty(propertyName)
    return value?.let { apply(config, cast(it)) } ?: config
  }
}
