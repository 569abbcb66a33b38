package download

/**
 * Defaults to an empty url and file name and a status of 0.
 */
class RequestInfo {
    var url = ""
    var fileName = ""
    var status: Int = 0
}
