/*
 * Pairs a download failure category with the exception that caused it, if any; DownloadWorker sets
 * this as its resultInfo. toString() maps each code to a fixed message and appends the exception
 * text.
 */
package com.belberix.download

class DownloadWorkerResultInfo(reason: Code, private val exception: Exception?) {
    val code: Code = reason

    enum class Code {
        OK,
        FILESYSTEM_ACCESS,
        REMOTE_FILE_NOT_FOUND,
        NETWORK_ACCESS,
        NETWORK_UNAVAILABLE,
        STORAGE,
        OTHER
    }

    override fun toString(): String {
        var codeString: String? = null
        when (code) {
            Code.OK -> codeString = "Ok"
            Code.NETWORK_UNAVAILABLE -> codeString = "Network unreachable"
            Code.FILESYSTEM_ACCESS -> codeString = "Error reading or writing to FS"
            Code.STORAGE -> codeString = "Not enough storage space for download process"
            Code.NETWORK_ACCESS -> codeString = "Error reading from remote"
            Code.REMOTE_FILE_NOT_FOUND -> codeString = "Requested remote file does not exist"
            Code.OTHER -> codeString = "An unknown error has happened"
        }

        // For example, STORAGE with no exception gives "Not enough storage space for download
        // process, with exception: none".
        return codeString + ", with exception: " + if (exception == null) "none" else exception
    }
}
