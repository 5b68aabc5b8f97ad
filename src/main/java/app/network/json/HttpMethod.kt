/*
 * Request verbs, each holding its name as an upper-case string.
 */
package app.network.json

enum class HttpMethod(val value: String) {
    GET("GET"),
    POST("POST"),
    DELETE("DELETE")
}
