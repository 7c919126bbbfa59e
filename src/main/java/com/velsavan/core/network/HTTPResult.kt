/*
 * Holds an HTTP response status code and optional body text.
 */
package com.velsavan.core.network

data class HTTPResult(val respCode: Int, val body: String?)
