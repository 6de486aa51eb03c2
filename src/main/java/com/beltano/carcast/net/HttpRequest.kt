/*
 * One parsed HTTP request: method, path without the query, decoded query parameters, headers with
 * lower-case names, the body and the remote address.
 */
package com.beltano.carcast.net

class HttpRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: ByteArray,
    val remote: String,
)
