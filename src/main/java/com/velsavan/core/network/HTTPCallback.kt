/*
 * Receives a request's outcome as either an HTTPResult response or a Throwable failure.
 */
package com.velsavan.core.network

interface HTTPCallback {
    fun onHTTPResponse(result: HTTPResult)

    fun onHTTPFailure(e: Throwable)
}
