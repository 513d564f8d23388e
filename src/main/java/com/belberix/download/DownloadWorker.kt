/*
 * Downloads one remote file into a local directory and tracks its state in a database record,
 * resuming a partial file when the server accepts byte ranges. download() drives the flow: it
 * returns early if the file is already complete, checks connectivity, then calls syncRecord(),
 * which sends a HEAD request through getRemoteInfo() and creates or resets the record. The body is
 * then requested from the current local length and appended by writeStream(). Each failure path
 * sets resultInfo to a code just before rethrowing, so callers read resultInfo after catching.
 * download() never calls markFinished(), so the record stays IN_PROGRESS until the caller does.
 */
package com.belberix.download

import android.os.Environment
import android.os.StatFs
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.belberix.App
import com.belberix.network.NetworkUtils
import com.belberix.utils.DeveloperTools
import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import unnamed.DownloadDatabase
import unnamed.DownloadProgressInputStream
import unnamed.DownloadRangeInfo
import unnamed.DownloadRecord
import unnamed.LogDispatcher
import unnamed.TimeRangeListener

class DownloadWorker(
    private val fileName: String,
    private val localURI: String,
    private val remoteFileName: String,
    private val type: DownloadType,
    private val timeRangeListener: TimeRangeListener?
) {

    /**
     * Set only by syncRecord(); while it is still null, markFinished() does nothing.
     */
    private var record: DownloadRecord? = null

    /**
     * Starts as OK and is only overwritten on failure paths, never reset to OK, so a reused worker
     * keeps an earlier failure code after a later success.
     */
    var resultInfo: DownloadWorkerResultInfo
        private set

    init {
        DeveloperTools.logConsoleMessage("Asset download request: " + fileName + " from: " + remoteFileName + "<br>")
        resultInfo =
            DownloadWorkerResultInfo(DownloadWorkerResultInfo.Code.OK, null)
    }

    /**
     * Returns the remote size, ETag and range support after making the database row match that
     * remote version. getRemoteInfo() returns null for any IOException, so plain network errors
     * are also reported as REMOTE_FILE_NOT_FOUND.
     */
    fun syncRecord(): DownloadRangeInfo {
        //Check remote
        val info = getRemoteInfo(remoteFileName)

        if (info == null) {
            val e = Exception("Can't get remote file info: " + remoteFileName)
            resultInfo = DownloadWorkerResultInfo(
                DownloadWorkerResultInfo.Code.REMOTE_FILE_NOT_FOUND,
                e
            )
            throw e
        } else {
            //Check local file
            var downloadModel = findRecord()
            // Reached when there is no row, or when findRecord() rejected a finished row whose
            // file has the wrong size. The stored size is the HEAD content length, which is -1
            // when the server sends none.
            if (downloadModel == null) {
                //Insert download model
                downloadModel = DownloadRecord(
                    remoteFileName, info.eTag,
                    fileName, System.currentTimeMillis(), localPath(),
                    DownloadWorkerStatus.IN_PROGRESS.ordinal, info.contentLength, type.ordinal
                )

                // The file is deleted before the row is replaced so that localLength() later
                // returns 0, and the old row is removed first so a rejected finished row for the
                // same fileName is not duplicated.
                localFile().delete()
                DownloadDatabase.deleteDownload(fileName)
                DownloadDatabase.insertDownload(downloadModel)
            } else {
                //Device has model, we download reusing model
                //Check etag
                if (downloadModel.eTag != info.eTag) {
                    //ETag of model does not match, so we need to erase
                    LogDispatcher.logWarning("DownloadWorker: mid air collision for revision " + fileName, "error")

                    //Destroy the current local file
                    localFile().delete()

                    //Set new eTag back into model
                    downloadModel.eTag = info.eTag
                    downloadModel.size = info.contentLength
                    downloadModel.status = DownloadWorkerStatus.IN_PROGRESS.ordinal
                    downloadModel.dateRequest = System.currentTimeMillis()

                    DownloadDatabase.updateDownload(downloadModel)
                }
            }

            record = downloadModel

            return info
        }
    }

    /**
     * Returns the stored row only if it can still be used. A missing row with a file on disk means
     * an orphaned partial file, which is deleted. A FINISHED row whose file is absent or differs
     * from the stored size yields null, so syncRecord() inserts a fresh row. IN_PROGRESS rows are
     * returned without checking the file, because its length is the resume point.
     */
    fun findRecord(): DownloadRecord? {
        var downloadRecord = DownloadDatabase.findDownload(fileName)
        if (downloadRecord == null) {
            val localFile = localFile()
            if (localFile.exists()) {
                DeveloperTools.logConsoleMessage("<font color=\"#ff8080\">deleting partial file: " + localFile + "<br>")
                LogDispatcher.logWarning("DownloadWorker: file " + localPath() + " not in db, but with partial download file. Deleting", "error")
                localFile.delete()
            }
        } else {
            if (downloadRecord.status == DownloadWorkerStatus.FINISHED.ordinal) {
                if (hasSize(downloadRecord.size)) {
                    DeveloperTools.logConsoleMessage("Asset " + fileName + " from local.<br>")
                } else {
                    downloadRecord = null
                    LogDispatcher.logWarning("DownloadWorker: " + localPath() + " appears finished in db, but not exist or wrong size. Download restarted.", "error")
                    DeveloperTools.logConsoleMessage("<font color=\"#ff8080\">DownloadWorker: " + localPath() + " appears finished in db, but not exist or wrong size. Download restarted.<br>")
                }
            }
        }
        return downloadRecord
    }

    fun localFile(): File {
        return File(localPath())
    }

    fun localPath(): String {
        return localURI + File.separator + fileName
    }

    /**
     * Returns the number of bytes already downloaded, or 0 when there is no file. In that case it
     * also creates the parent directories so that FileOutputStream can later create the file.
     */
    fun localLength(): Long {
        val file = localFile()
        return if (file.exists()) {
            file.length()
        } else {
            val parent = file.parentFile
            parent?.mkdirs()
            0
        }
    }

    fun markFinished() {
        val downloadRecord = record
        if (downloadRecord != null) {
            downloadRecord.status = DownloadWorkerStatus.FINISHED.ordinal
            downloadRecord.dateRequest = System.currentTimeMillis()
            DownloadDatabase.updateDownload(downloadRecord)
        }
    }

    fun getRemoteInfo(url: String): DownloadRangeInfo? {
        // This sets a JVM-wide system property, so it affects every HttpURLConnection in the
        // process, not only this request.
        System.setProperty("http.keepAlive", "false")
        var urlConnection: HttpURLConnection? = null
        try {
            urlConnection =
                FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as HttpURLConnection
            urlConnection.requestMethod = "HEAD"
            // Opening the input stream sends the HEAD request. An error status such as 404
            // surfaces here as FileNotFoundException and maps to null.
            urlConnection.getInputStream().close()

            // contentLength is -1 when the header is missing or the value does not fit in an Int,
            // so files over about 2 GB report -1 even after toLong().
            val size = urlConnection.contentLength.toLong()
            val eTag = urlConnection.getHeaderField("Etag")

            var acceptRanges = urlConnection.getHeaderField("Accept-Ranges")
            if (acceptRanges == null) {
                acceptRanges = "none"
            }
            // Any value other than the exact string "none" counts as support: "bytes" gives true,
            // while a missing header (replaced with "none") gives false.
            val rangesEnabled = acceptRanges != "none"

            return DownloadRangeInfo(rangesEnabled, eTag, size)
        } catch (e: FileNotFoundException) {
            LogDispatcher.logError(e, "DownloadWorker: Requested non existent file for download: $url")
            return null
        } catch (e: MalformedURLException) {
            LogDispatcher.logError(e, "DownloadWorker: Requested wrong formed url for download: $url")
            return null
        } catch (e: IOException) {
            LogDispatcher.logError(e, "DownloadWorker: Error for downloading: $url")
            return null
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect()
            }
        }
    }

    fun hasSize(size: Long): Boolean {
        val file = localFile()
        return file.exists() && file.length() == size
    }

    /**
     * Unlike findRecord(), this checks only that the file exists, not that its size matches the
     * record.
     */
    fun isCompleteLocally(): Boolean {
        val record = DownloadDatabase.findDownload(fileName)
        return record != null && record.isFinished() && localFile().exists()
    }

    @Throws(Exception::class)
    fun download(retryCount: Int) {
        // Check if asset is complete, in that case, return
        if (isCompleteLocally()) {
            DeveloperTools.logConsoleMessage("<font color=\"#3faa3f\">Asset " + fileName + " from local cache.<br>")
            return
        }

        //Check network status. Throw exception if not available
        if (!NetworkUtils.isConnected()) {
            resultInfo = DownloadWorkerResultInfo(
                DownloadWorkerResultInfo.Code.NETWORK_UNAVAILABLE,
                null
            )
            throw Exception("Network unreachable")
        }

        // Record sync
        val remoteFileInfo = syncRecord()

        //Check if record is marked as finished even though we are downloading again
        val currentRecord = record
        if (currentRecord != null) {
            if (currentRecord.status == DownloadWorkerStatus.FINISHED.ordinal) {
                LogDispatcher.logWarning("DownloadWorker: asset " + fileName + " marked as finished, but redownloading.", "info")
            }
        }

        var localLength = localLength()

        // Check if local file is bigger than remote counterpart
        if (localLength > remoteFileInfo.contentLength) {
            LogDispatcher.logWarning("DownloadWorker: asset " + fileName + " is bigger locally than remotely. Deleting local.", "info")
            DeveloperTools.logConsoleMessage("DownloadWorker: asset " + fileName + " is bigger locally than remotely. Deleting local.")
            localFile().delete()
            localLength = 0
        }

        // The listener receives the expected total size before any bytes are read; this can be -1.
        timeRangeListener?.onEndTime(remoteFileInfo.contentLength)

        var inputStream: DownloadProgressInputStream? = null
        try {
            val url = URL(remoteFileName)
            val file = localFile()

            val urlConnection: HttpURLConnection
            try {
                urlConnection =
                    FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
            } catch (e: Exception) {
                resultInfo = DownloadWorkerResultInfo(
                    DownloadWorkerResultInfo.Code.NETWORK_ACCESS,
                    e
                )
                throw e
            }

            // For example, with 1000 bytes on disk the header is "bytes=1000-", which asks for
            // everything from offset 1000 to the end.
            if (remoteFileInfo.rangesEnabled) {
                //Resume from the current local length
                urlConnection.setRequestProperty("Range", "bytes=$localLength-")
                DeveloperTools
                    .logConsoleMessage("server supports ranges. requesting: " + localLength + "-" + remoteFileInfo.contentLength)
            } else {
                //Server does not support ranges, start over
                file.delete()
                localLength = 0
            }

            // When the file already has exactly the remote length (for example 4000 of 4000), no
            // body is read. When ranges are unsupported localLength is 0 here, so the full file is
            // fetched unless the remote length is 0.
            if (localLength != remoteFileInfo.contentLength) {
                inputStream = try {
                    // Reading urlConnection.inputStream sends the GET request. The wrapper is
                    // given the bytes already on disk as its starting count, and a callback that
                    // forwards each reported total to onStartTime.
                    DownloadProgressInputStream(
                        BufferedInputStream(urlConnection.inputStream, 16384),
                        if (file.exists()) file.length() else 0
                    ) { totalCount ->
                        timeRangeListener?.onStartTime(totalCount)
                    }
                } catch (e: FileNotFoundException) {
                    LogDispatcher.logError(
                        e,
                        "DownloadWorker: Requested file is not found: $remoteFileName"
                    )
                    DeveloperTools.logConsoleMessage("Requested file is not found: " + remoteFileName + ". " + e)
                    resultInfo = DownloadWorkerResultInfo(
                        DownloadWorkerResultInfo.Code.NETWORK_ACCESS,
                        e
                    )
                    throw e
                } catch (e: Exception) {
                    DeveloperTools
                        .logConsoleMessage("DownloadWorker: Requested file is not found: $e")
                    resultInfo = DownloadWorkerResultInfo(
                        DownloadWorkerResultInfo.Code.NETWORK_ACCESS,
                        e
                    )
                    throw e
                }

                val responseCode = urlConnection.responseCode

                var downloadFile = true
                if (remoteFileInfo.rangesEnabled) {
                    // HTTP 416 (range not satisfiable) means the requested start offset is at or
                    // past the end, which is taken to mean the local file is already complete.
                    if (responseCode == 416) {
                        DeveloperTools.logConsoleMessage("remote file partial says file complete. Not downloading.")
                        downloadFile = false
                    } else if (responseCode != 206) {
                        //File was directly sent instead of the partial. Destroy local contents
                        file.delete()

                        LogDispatcher.logWarning("DownloadWorker: accept ranges is true, but responseCode is not 206. Restart full download.", "info")
                        DeveloperTools.logConsoleMessage("DownloadWorker: accept ranges is true, but responseCode is not 206. Restart full download.")
                    }
                }

                if (downloadFile) {
                    // The remote content length is the expected size, so a -1 from the HEAD
                    // request makes writeStream() rely on end of stream alone.
                    writeStream(inputStream!!, file, remoteFileInfo.contentLength, retryCount)
                }
            }

            System.currentTimeMillis()
        } catch (e: Exception) {
            LogDispatcher.logWarning("DownloadWorker: Got exception: " + e + " while downloading game " + fileName, "error")
            throw e
        } finally {
            // The stream is closed on both success and failure. Close errors are only logged, so
            // they never replace the exception being propagated.
            if (inputStream != null) {
                try {
                    inputStream.close()
                } catch (e: Exception) {
                    LogDispatcher.logError(e, "DownloadWorker: Error Closing DownloadProgressInputStream")
                }
            }
        }
    }

    /**
     *
     * @param inputStream - The stream the file is read from
     * @param file         - A file descriptor representing the destination file
     *
     * @param expectedSize - The file's expected size, we can verify to close the stream. If the remote
     * server does not return a content length, -1 can be sent, and we will rely on the
     * InputStream read
     *
     * @param retryCount   - The current retry count, reported in the size mismatch error
     */
    @Throws(Exception::class)
    fun writeStream(inputStream: InputStream, file: File, expectedSize: Long, retryCount: Int) {
        //Check if we have available space for download
        if (!hasEnoughStorage()) {
            LogDispatcher.logWarning("DownloadWorker: Not enough storage to get file: " + localPath(), "error")
            resultInfo = DownloadWorkerResultInfo(DownloadWorkerResultInfo.Code.STORAGE, null)
            throw Exception("Not enough storage space.")
        }

        val buf = ByteArray(16384)
        // The counter starts at the bytes already on disk, so it tracks the total file size rather
        // than the bytes in this response. For example, 1000 on disk plus 3000 read equals an
        // expected 4000.
        var outputSize = file.length()

        //Loop logic (maybe should have been a do-while)
        while (true) {
            //Each chunk is appended through a freshly opened output stream
            val outputStream = try {
                // The file is opened in append mode on every iteration and closed in the finally
                // block below, so each chunk is flushed to disk before the next read.
                FileOutputStream(file, true)
            } catch (e: Exception) {
                resultInfo = DownloadWorkerResultInfo(DownloadWorkerResultInfo.Code.NETWORK_ACCESS, e)
                throw e
            }

            try {
                var result = 0
                try {
                    // For a non-empty buffer, read blocks until at least one byte is available,
                    // and returns -1 only at end of stream.
                    result = inputStream.read(buf)
                } catch (e: Exception) {
                    resultInfo =
                        DownloadWorkerResultInfo(DownloadWorkerResultInfo.Code.NETWORK_ACCESS, e)
                    throw e
                }

                if (result != -1) {
                    try {
                        outputStream.write(buf, 0, result)
                    } catch (e: Exception) {
                        //Write to outputstream was a problem, let upper layer know
                        resultInfo =
                            DownloadWorkerResultInfo(DownloadWorkerResultInfo.Code.FILESYSTEM_ACCESS, e)

                        throw e
                    }
                    outputSize += result
                }

                //Check size + end of stream to know when to close the stream
                if (result == -1 || outputSize == expectedSize) {
                    // The check uses the real file length, not the counter. For example, a stream
                    // that ends at 3900 of 4000 deletes the whole file, so the next attempt starts
                    // from 0 instead of resuming.
                    if (expectedSize != -1L && expectedSize != file.length()) {
                        val e = Exception("content length and local file have different sizes: " + file.length() + " vs " + expectedSize + ". Retry count " + retryCount)
                        resultInfo = DownloadWorkerResultInfo(DownloadWorkerResultInfo.Code.FILESYSTEM_ACCESS, e)

                        //Reset file since it's not the intended file
                        file.delete()

                        throw e
                    }
                    break
                }
            } finally {
                // An exception thrown while closing replaces any exception already thrown from the
                // try body, and resultInfo becomes FILESYSTEM_ACCESS.
                try {
                    outputStream.close()
                } catch (e: Exception) {
                    resultInfo = DownloadWorkerResultInfo(
                        DownloadWorkerResultInfo.Code.FILESYSTEM_ACCESS,
                        e
                    )
                    throw e
                }
            }
        }
    }

    companion object {
        @Throws(IOException::class)
        fun getAssetsPath(): String {
            val currentContext = App.context
            // The result is the canonical app files directory followed by "assets" and a trailing
            // separator.
            return (currentContext.getFilesDir().getCanonicalPath() + File.separator + "assets"
                    + File.separator)
        }

        fun hasEnoughStorage(): Boolean {
            var result = false
            val fileusage = StatFs(Environment.getDataDirectory().getPath())
            // Free bytes are the block size multiplied by the available blocks on the data
            // partition. The threshold 20971520 equals 20 × 1024 × 1024 bytes.
            val availableSize =
                fileusage.blockSize.toLong() * fileusage.availableBlocks

            // At least 20 MB have to be available
            if (availableSize >= 20971520L) {
                result = true
            }

            return result
        }
    }
}
