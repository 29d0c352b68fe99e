/*
 * Builds an "address/prefix" CIDR string from an interface address, dropping any scope suffix
 * after '%'.
 */
package io.connect.app.vpn

/**
 * Строит CIDR-префикс (`"<address>/<prefix>"`) из сетевого адреса интерфейса.
 *
 * [hostAddress] может быть с scope-суффиксом (`"fe80::1%lo0"`) — суффикс срезается. Без
 * адреса CIDR не собрать → `null`.
 */
object InterfacePrefix {

    fun of(hostAddress: String?, prefixLength: Int): String? {
        // A null address or an empty host yields null. For example, "fe80::1%lo0" with 64 gives
        // "fe80::1/64".
        val host = hostAddress?.substringBefore('%') ?: return null
        if (host.isEmpty()) return null
        return "$host/$prefixLength"
    }
}
