/*
 * Makes one game revision available on disk as an expanded folder, off the main thread, reporting
 * to an optional callback. doInBackground first accepts an already expanded folder, then prefers a
 * zip bundled in the app assets, and otherwise downloads the zip to a temp file with
 * DownloadWorker and unzips it. Both sources go through expand, which rebuilds the resource
 * directory from scratch and deletes it again on any failure. Failure details are kept in result,
 * which expand and doInBackground both overwrite; progress and completion reach the callback
 * through the AsyncTask main-thread hooks.
 */
package com.belberix.download

import android.content.Context
import android.os.AsyncTask
import com.belberix.LocalData
import com.belberix.logging.useractivity.UserActivityLogger
import com.belberix.utils.DeveloperTools
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import unnamed.DevSettings
import unnamed.DownloadDatabase
import unnamed.DownloadRecord
import unnamed.LogDispatcher
import unnamed.TimeRangeListener
import unnamed.ValueSink

class GameDownloaderTask(
        private val revision: String,
        private val remoteFileURL: String,
        private val callback: ValueSink?,
        private val context: WeakReference<Context>) : AsyncTask<Void, Long, Boolean>() {

    /**
     * Starts as OK with no exception, so it only carries failure details once a step has replaced
     * it; after a failed download attempt it holds the worker's resultInfo.
     */
    var result: DownloadWorkerResultInfo =
            DownloadWorkerResultInfo(DownloadWorkerResultInfo.Code.OK, null)
        private set

    /**
     * Stays 0 when the game was already expanded, because it is set only just before the first
     * attempt.
     */
    var startTime: Long = 0
        private set


    /**
     * Records an asset expansion in the download database: a new FINISHED record with a 0L field
     * when none exists, or an upgrade of an unfinished one; a record already FINISHED is left
     * unchanged.
     */
    private fun saveFinishedStatus() {
        val downloadInfo = DownloadDatabase.findDownload(revision)
        if (downloadInfo == null) {
            DownloadDatabase.insertDownload(DownloadRecord(remoteFileURL,
                    "asset",
                    revision,
                    System.currentTimeMillis(),
                    downloadFolderPath,
                    DownloadWorkerStatus.FINISHED.ordinal,
                    0L,
                    DownloadType.GAME.ordinal))
        } else if (downloadInfo.status != DownloadWorkerStatus.FINISHED.ordinal) {
            downloadInfo.status = DownloadWorkerStatus.FINISHED.ordinal
            DownloadDatabase.updateDownload(downloadInfo)
        }
    }

    private val tempFile: File
        get() = File(tempPath)

    private val tempPath: String
        get() = GameDownloaderTask.getTempPath(revision)

    /**
     * Reports failure as false instead of throwing, so doInBackground can clean up; a null stream
     * arises when the context has already been released.
     */
    private fun expandFromAssets(): Boolean {
        var expanded: Boolean
        val assetPath = getAssetPath(revision)
        val inputStream = context.get()?.assets?.open(assetPath)

        if (inputStream != null) {
            try {
                val zip = ZipInputStream(inputStream)
                expand(zip)
                expanded = true
            } catch (e: Exception) {
                expanded = false
                LogDispatcher.logError(e, "DownloadWorker: error while expand")

            }

        } else {
            expanded = false
            LogDispatcher.logWarning("DownloadWorker: inputStream null for asset with path: $assetPath", "error")
        }

        return expanded
    }

    @Throws(Exception::class)
    private fun expandFromFile() {
        // When the task is cancelled the temp file is left unexpanded and no error is raised.
        if (isCancelled) return
        val tempFile = tempFile
        val fis = FileInputStream(tempFile)
        val zipInput = ZipInputStream(fis)
        expand(zipInput)
    }

    internal val resourceDir: File
        get() = File(GameDownloaderTask.getResourceDir(revision))

    val remoteUrl: String
        get() = remoteFileURL

    /**
     * Assumes the stream is positioned before its first entry; it always closes the stream and
     * deletes the temp file, even when unzipping bundled assets.
     */
    @Throws(Exception::class)
    private fun expand(zipInputStream: ZipInputStream) {
        val resourceDir = resourceDir
        // Directory has to be cleaned before copy.
        LocalData.deleteRecursively(resourceDir)
        resourceDir.mkdirs()

        try {
            val buffer = ByteArray(UNZIP_BUFFER_SIZE)

            // A failure on the very first entry is read as a corrupted zip, so the temp file is
            // discarded and the next attempt downloads it again.
            var ze: ZipEntry? = try {
                zipInputStream.nextEntry
            } catch (e: IOException) {
                val exception = Exception("Error getting zip entry. Assuming corrupted zip.", e)
                result = DownloadWorkerResultInfo(DownloadWorkerResultInfo.Code.FILESYSTEM_ACCESS, exception)
                tempFile.delete()
                throw exception
            }
            while (ze != null) {
                if (!ze.isDirectory) {
                    // Example: with resourceDir /files/g/r1, entry "../x.js" canonicalizes to
                    // /files/g/x.js and is rejected; the trailing separator in the check also
                    // rejects a sibling such as /files/g/r10/a.
                    val currentFile = File(resourceDir, ze.name)

                    // Entries must not be written outside of the resource directory.
                    if (!currentFile.canonicalPath.startsWith(resourceDir.canonicalPath + File.separator)) {
                        val exception = Exception("Zip entry outside of target directory: ${ze.name}")
                        result = DownloadWorkerResultInfo(DownloadWorkerResultInfo.Code.FILESYSTEM_ACCESS, exception)
                        throw exception
                    }

                    currentFile.parentFile?.mkdirs()

                    // Checks isDirectory rather than the mkdirs return value, since mkdirs also
                    // returns false when the folders already exist.
                    if (currentFile.parentFile == null || !currentFile.parentFile.isDirectory) {
                        val exception = Exception("Directories could not be created: ${currentFile.parentFile?.toString()}")
                        result = DownloadWorkerResultInfo(DownloadWorkerResultInfo.Code.FILESYSTEM_ACCESS, exception)
                        throw exception
                    }

                    var fileOutStream: BufferedOutputStream? = null

                    try {
                        fileOutStream = BufferedOutputStream(FileOutputStream(currentFile))
                        // Reads only the current entry: read returns -1 at that entry's end, not
                        // at the end of the archive.
                        var length: Int = zipInputStream.read(buffer, 0, buffer.size)
                        while (length != -1) {
                            fileOutStream.write(buffer, 0, length)
                            length = zipInputStream.read(buffer, 0, buffer.size)
                        }
                    } catch (e: Exception) {
                        result = DownloadWorkerResultInfo(DownloadWorkerResultInfo.Code.FILESYSTEM_ACCESS, e)
                        throw e
                    } finally {
                        if (fileOutStream != null) {
                            try {
                                fileOutStream.close()
                            } catch (e: Exception) {
                                // The wrapped exception is only stored in result; the original
                                // close failure is what propagates.
                                val exception = Exception("expand. Error while closing BufferedOutputStream")
                                result = DownloadWorkerResultInfo(DownloadWorkerResultInfo.Code.FILESYSTEM_ACCESS, exception)
                                throw e
                            }
                        }

                        // Runs even after a failed copy so the stream is left positioned for the
                        // next entry.
                        zipInputStream.closeEntry()
                    }
                }
                ze = zipInputStream.nextEntry
            }

        } catch (e: Exception) {
            // Removes every file written so far, so isDownloaded never accepts a half-expanded
            // folder.
            LocalData.deleteRecursively(resourceDir)
            LogDispatcher.logError(e, "DownloadWorker: Exception catch during expansion phase. Deleting run game folder.")
            throw e
        } finally {
            zipInputStream.close()
            tempFile.delete()
        }
    }

    /**
     * The result may be null and is forwarded unchanged to the callback on the main thread.
     */
    override fun onPostExecute(result: Boolean?) {
        if (callback != null) {
            callback.onComplete(result)
        }
    }

    /**
     * Only the first value is used; values come from publishProgress in the worker's onStartTime,
     * and a null becomes 0.
     */
    override fun onProgressUpdate(vararg values: Long?) {
        val progress = values[0]
        if (callback != null) {
            callback.onProgress(progress ?: 0)
        }
    }

    private fun clearCacheIfAlwaysDownload() {
        // When AD option is activated, both the expansion folder and the partial download download (if any)
        // are deleted.
        if (DevSettings.isAlwaysDownload) {
            DeveloperTools.logConsoleMessage("Always Download: deleting expansion folder + partial download (if any of both).")
            DownloadDatabase.deleteByRevision(revision)
        }
    }

    /**
     * Already-expanded content returns true without touching the network. Each pass re-reads the
     * weak context and re-checks the assets; a bundled zip is tried once with no retry, while a
     * download gets attempts 0, 1 and 2.
     */
    override fun doInBackground(vararg voids: Void?): Boolean? {
        clearCacheIfAlwaysDownload()
        if (isDownloaded(revision)) {
            DeveloperTools.logConsoleMessage("<font color=\"#3faa3f\"> launching game ${revision} from local.<br>")
            return true
        }
        startTime = System.currentTimeMillis()
        for (attempts in 0..2) {
            val context: Context? = this.context.get()
            if (context == null) {
                this.result = DownloadWorkerResultInfo(DownloadWorkerResultInfo.Code.OTHER, null)
                return false
            }
            val inAssets = isInAssets(context, revision)
            if (!inAssets) {
                DeveloperTools.logConsoleMessage("request game download: ${revision}.zip, from ${this.remoteUrl}<br>")
                // The listener forwards start times as progress updates and end times to the
                // callback as content length.
                val downloadWorker = DownloadWorker(revision,
                        downloadFolderPath,
                        this.remoteUrl,
                        DownloadType.GAME,
                        object : TimeRangeListener {
                            override fun onStartTime(startTime: Long) {
                                publishProgress(startTime)
                            }

                            override fun onEndTime(endTime: Long) {
                                callback?.onContentLength(endTime)
                            }

                        })
                // markFinished runs only after expansion succeeds, so a zip that fails to unzip is
                // never recorded as finished.
                try {
                    downloadWorker.download(attempts)
                    expandFromFile()
                    downloadWorker.markFinished()
                    DeveloperTools.logConsoleMessage("DownloadWorker: request game ${revision} downloaded ok.<br>")
                    return true
                } catch (e: Exception) {
                    this.result = downloadWorker.resultInfo
                    LogDispatcher.logError(e, "DownloadWorker: request game download: error reason ${this.result}. Retry $attempts")
                    DeveloperTools.logConsoleMessage("request game ${revision}, download error ${this.result}<br>")
                    // Waits 2.5 seconds before the next attempt, including after the last one.
                    Thread.sleep(2500)
                }

            } else {
                DeveloperTools.logConsoleMessage("game stored in assets.<br>")
                UserActivityLogger.logActivityWithIds(UserActivityLogger.UserActivityName.loadGameOnDemand, revision)
                if (!expandFromAssets()) {
                    DeveloperTools.logConsoleMessage("asset file could not be expanded.<br>")
                    LogDispatcher.logWarning("DownloadWorker: request game download: Asset file could not be expanded. Deleting local contents.", "error")
                    // Clears whatever expand left behind before reporting failure.
                    deleteLocalContents(revision)
                    return false
                } else {
                    this.saveFinishedStatus()
                    return true
                }
            }

            // Cancellation is checked only after a failed download attempt; a successful attempt
            // has already returned.
            if (this.isCancelled) {
                break
            }
        }

        // Reached after three failed download attempts or after a cancellation.
        LogDispatcher.logWarning("DownloadWorker: game can't be downloaded in 3 retries.", "error")
        return false
    }

    companion object {
        /**
         * 64 KiB copy buffer reused for every entry of one archive.
         */
        private const val UNZIP_BUFFER_SIZE = 65536

        /**
         * Lazy so filesDir is read only on first use; later calls reuse the same path.
         */
        private val downloadPathFolderName = lazy { LocalData.filesDir.toString() + File.separator + "tmp" }
        val downloadFolderPath: String
            get() = downloadPathFolderName.value

        /**
         * True when an expanded folder is complete or a zip for the revision is bundled in the
         * assets.
         */
        fun isAvailable(context: Context, revision: String): Boolean {
            return isDownloaded(revision) || isInAssets(context, revision)
        }

        /**
         * Example: revision "r1" maps to games/r1.zip inside the assets.
         */
        fun getAssetPath(revision: String): String {
            return "games/${revision}.zip"
        }

        /**
         * Probes by opening and closing the asset; a missing file gives false quietly, while other
         * I/O errors are logged before giving false.
         */
        fun isInAssets(context: Context, revision: String): Boolean {
            try {
                context.assets?.open(getAssetPath(revision))?.close()
                return true
            } catch (e: FileNotFoundException) {
                return false
            } catch (e: IOException) {
                LogDispatcher.logError(e, "error")
                return false
            }

        }

        fun deleteLocalContents(revision: String) {
            val resourceDir = File(getResourceDir(revision))
            LocalData.deleteRecursively(resourceDir)
        }

        /**
         * A plain delete fails on a non-empty directory, so a recursive delete follows.
         */
        fun deleteLocalGame(revision: String) {
            val file = File(getTempPath(revision))
            if (!file.delete()) {
                file.deleteRecursively()
            }
        }

        /**
         * Example: revision "r1" maps to <filesDir>/tmp/r1.
         */
        fun getTempPath(revision: String): String {
            return downloadFolderPath + File.separator + revision
        }

        /**
         * Both dictionary.json and game/main.js must exist and be non-empty; an empty file left by
         * an interrupted write counts as not downloaded.
         */
        fun isDownloaded(revision: String): Boolean {
            val dictionaryFile = File(getResourceDir(revision) + File.separator + "dictionary.json")
            val gameCodeFile = File(getResourceDir(revision) + File.separator + "game" + File.separator + "main.js")
            return (dictionaryFile.exists() && gameCodeFile.exists()
                    && dictionaryFile.length() > 0 && gameCodeFile.length() > 0)
        }

        fun getResourceDir(revision: String): String {
            return LocalData.getGameDirectory(revision).toString()
        }

        /**
         * A missing download folder gives a null listing and nothing happens.
         */
        fun cleanupOldTempFiles() {
            val downloadFolder = File(downloadFolderPath)
            val downloadFiles = downloadFolder.listFiles()

            downloadFiles?.let {
                val now = System.currentTimeMillis()
                // 604,800,000 ms, which still fits in Int before widening to Long.
                val aWeek: Long = 1000 * 60 * 60 * 24 * 7


                // Example: a file last modified eight days ago is older than aWeek and is
                // selected; one from six days ago is kept.
                val oldDownloadFiles = downloadFiles.filter { now - it.lastModified() > aWeek }

                var count = 0

                oldDownloadFiles.forEach { file ->
                    val deleted = file.delete()
                    if (deleted) {
                        count++
                    } else {
                        LogDispatcher.logWarning("Failed to delete partial game file: $file", "error")
                    }
                }

                if (count > 0) {
                    LogDispatcher.logWarning("Successfully deleted old temp game files: $count", "info")
                }
            }
        }
    }
}
