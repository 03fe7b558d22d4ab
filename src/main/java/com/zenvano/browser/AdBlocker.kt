/*
 * Decides whether a URL points at a listed ad or tracking host, and answers such requests with an
 * empty body. The volatile enabled flag is read by the service-worker hook on each request, while
 * other callers pass their own flag to isBlocked, which defaults to true.
 */
package com.zenvano.browser

import android.content.Context
import android.net.Uri
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

import java.io.ByteArrayInputStream
import java.util.Locale

/** Blocks obvious ad/tracking hosts, including subdomains. */
object AdBlocker {
    @Volatile var enabled = true
    internal val blockedHosts = setOf(
        // Google — ads, analytics, tracking
        "doubleclick.net", "googleadservices.com", "googlesyndication.com",
        "google-analytics.com", "googletagmanager.com",
        "adnxs.com",
        // Major tracking / ad networks
        "scorecardresearch.com", "taboola.com", "outbrain.com"
    )

    internal fun isBlockedHost(hostValue: String?): Boolean {
        // Lowercasing and dropping a trailing dot make "Ads.DoubleClick.net." match; a null host
        // is never blocked.
        val host = hostValue?.lowercase(Locale.US)?.trimEnd('.') ?: return false
        // The dot prefix lets "x.doubleclick.net" match while "notdoubleclick.net" does not.
        return blockedHosts.any { host == it || host.endsWith(".$it") }
    }

    fun isBlocked(rawUrl: String, enabled: Boolean = true): Boolean {
        if (!enabled) return false
        val uri = runCatching { Uri.parse(rawUrl) }.getOrNull() ?: return false
        // Only http and https are checked; other schemes and URLs that fail to parse pass.
        if (uri.scheme?.lowercase(Locale.US) !in setOf("http", "https")) return false
        return isBlockedHost(uri.host)
    }

    fun emptyResponse(): WebResourceResponse =
        WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))

    /**
     * Service-worker requests bypass WebViewClient's page interception, so
     * blocked hosts are filtered here as well.
     */
    fun installServiceWorkerClient(context: Context) {
        // Any exception from setting the client is swallowed, and service-worker requests then go
        // through without this check.
        runCatching {
            ServiceWorkerController.getInstance().setServiceWorkerClient(object : ServiceWorkerClient() {
                override fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse? =
                    if (isBlocked(request.url.toString(), enabled)) emptyResponse() else null
            })
        }
    }
}
