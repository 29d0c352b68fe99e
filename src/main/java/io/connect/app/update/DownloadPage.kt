/*
 * Gates opening an update download page behind the host allowlist and reports whether the launch
 * went through.
 */
package io.connect.app.update

/**
 * Открывает страницу загрузки, только если URL проходит [UpdatePolicy.isAllowedDownloadUrl].
 * Сам запуск передаётся как обычная лямбда.
 */
object DownloadPage {
    /** Возвращает true, если страница была запрошена без ошибки. */
    fun open(
        url: String,
        allowedHosts: Set<String>,
        launch: (String) -> Unit,
    ): Boolean {
        if (!UpdatePolicy.isAllowedDownloadUrl(url, allowedHosts)) return false
        // Any exception thrown by launch yields false.
        return runCatching { launch(url) }.isSuccess
    }
}
