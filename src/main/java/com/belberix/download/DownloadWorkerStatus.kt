/*
 * Download states whose ordinals are stored in the database, so their order matters.
 */
package com.belberix.download

internal enum class DownloadWorkerStatus {
    IN_PROGRESS,
    FINISHED
}
