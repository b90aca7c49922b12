/*
 * Holds one shared OkHttp client with a 20-second connect timeout and a 180-second read timeout.
 */
package cc.zallarex.essensplan.data

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** Gemeinsamer HTTP-Client (lange Lese-Timeouts). */
object Http {
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .build()
}
