package io.connect.app.core.api

/** 入口域名列表及其版本与 TTL。 */
data class EndpointsResponse(
    val version: Int,
    val domains: List<String>,
    val ttl: Int,
)
