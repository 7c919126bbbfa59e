/*
 * Holds a single logging setting: whether log upload is enabled.
 */
package com.velsavan.core.config

data class LogConfig(val isUploadEnabled: Boolean) {

}
