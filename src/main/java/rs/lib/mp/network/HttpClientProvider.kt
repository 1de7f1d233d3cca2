/*
 * Shares one lazily built OkHttpClient whose single interceptor reroutes requests by their host.
 */
package rs.lib.mp.network

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import java.util.concurrent.ConcurrentHashMap

/**
 * The one OkHttpClient of the app. [redirects] is the setting that points a host at another server,
 * such as one on this machine: host name to base URL ("http://127.0.0.1:8080"), read on each request.
 */
object HttpClientProvider {
    @JvmField
    val redirects: MutableMap<String, String> = ConcurrentHashMap()

    @JvmStatic
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request()
                // A host without an entry passes unchanged. An entry must be a full URL with a
                // scheme, since toHttpUrl rejects anything else.
                val target = redirects[request.url.host]?.toHttpUrl()
                    ?: return@addInterceptor chain.proceed(request)
                // Only scheme, host and port are taken, so a request for /api/comment/list keeps
                // that path even when the base URL has a path of its own.
                val url = request.url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build()
                chain.proceed(request.newBuilder().url(url).build())
            }
            .build()
    }
}
