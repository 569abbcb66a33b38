package download

/**
 * Defaults to an empty message and package id and a version code of 0.
 */
class RequestInfo {
    var message = ""
    var newPackageId = ""
    var versionCode: Int = 0
}
