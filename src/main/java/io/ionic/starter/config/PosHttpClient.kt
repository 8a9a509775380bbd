/*
 * Sends GET, POST, PUT and DELETE requests through one Ktor HttpClient on the OkHttp engine,
 * adding any caller-supplied headers and returning the raw HttpResponse without checking its
 * status. POST and PUT attach a string body only when it is non-empty, and pick its Content-Type
 * from a case-insensitive match that falls back to JSON. The client is created with the instance,
 * shared by every call and closed by cleanup, so cleanup belongs after the last request.
 */
package io.ionic.starter.config

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

class PosHttpClient {
    /**
     * The one client backs every request method here, so its engine resources stay open until
     * cleanup runs.
     */
    private val client = HttpClient(OkHttp)

    suspend fun get(url: String, headers: Map<String, String> = emptyMap()): HttpResponse {
        return client.get {
            url(url)
            headers.forEach { (key, value) ->
                header(key, value)
            }
        }
    }

    suspend fun post(url: String, data: String = "", headers: Map<String, String> = emptyMap(), contentType: String = "application/json"): HttpResponse {
        return client.post {
            url(url)
            headers.forEach { (key, value) ->
                header(key, value)
            }
            // With an empty body, neither a body nor a Content-Type header is set, so post(url)
            // goes out bare even though contentType defaults to JSON.
            if (!data.isEmpty()) {
                // Because of lowercase(), "TEXT/XML" maps to application/xml, while an unlisted
                // type such as "text/html" is sent as JSON.
                when (contentType.lowercase()) {
                    "application/json" -> this.contentType(ContentType.Application.Json)
                    "text/plain" -> this.contentType(ContentType.Text.Plain)
                    "application/xml" -> this.contentType(ContentType.Application.Xml)
                    "text/xml" -> this.contentType(ContentType.Application.Xml)
                    else -> this.contentType(ContentType.Application.Json)
                }
                setBody(data)
            }
        }
    }

    suspend fun put(url: String, data: String = "", headers: Map<String, String> = emptyMap(), contentType: String = "application/json"): HttpResponse {
        return client.put {
            url(url)
            headers.forEach { (key, value) ->
                header(key, value)
            }
            // Follows the same rules as post: a body only when non-empty, case-insensitive
            // matching, and JSON for unknown types.
            if (data.isNotEmpty()) {
                when (contentType.lowercase()) {
                    "application/xml", "text/xml" -> this.contentType(ContentType.Application.Xml)
                    "text/plain" -> this.contentType(ContentType.Text.Plain)
                    "application/json" -> this.contentType(ContentType.Application.Json)
                    else -> this.contentType(ContentType.Application.Json)
                }
                setBody(data)
            }
        }
    }

    suspend fun delete(url: String, headers: Map<String, String> = emptyMap()): HttpResponse {
        return client.delete {
            url(url)
            headers.forEach { (key, value) ->
                header(key, value)
            }
        }
    }

    // Sends a GET request and discards the response
    suspend fun makeRequest(url: String) {
        client.get(url)
    }

    /**
     * Closes the shared client.
     */
    fun cleanup() {
        client.close()
    }
}
