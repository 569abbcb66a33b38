// Stand-in for the Fetch library's Request: what to download (url) and where to (file).
package com.tonyodev.fetch2

class Request(val url: String, val file: String) {
    /** Given by the database when the request is stored. */
    var id = 0
    var groupId = 0
    var priority = 0
    var networkType = 0
    val headers: MutableMap<String, String> = mutableMapOf()
}
