// Stand-in for the Fetch library's Error enum (only the kinds this stand-in reports).
package com.tonyodev.fetch2

enum class FetchError {
    NONE, REQUEST_NOT_SUCCESSFUL, UNKNOWN_IO_ERROR
}
