// Stand-in for the Fetch library's OkHttpDownloader: opens the request through the given client.
package com.tonyodev.fetch2okhttp

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class HttpDownloader(val client: OkHttpClient) {
    fun execute(url: String, headers: Map<String, String>): Response {
        val builder = Request.Builder().url(url)
        for ((name, value) in headers) {
            builder.header(name, value)
        }
        return client.newCall(builder.build()).execute()
    }
}
