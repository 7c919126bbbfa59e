/*
 * Holds core settings: whether GZip is enabled, plus logging configuration.
 */
package com.velsavan.core.config

data class CoreConfig(val isGZipEnabled: Boolean,
                      val logConfig: LogConfig
)
