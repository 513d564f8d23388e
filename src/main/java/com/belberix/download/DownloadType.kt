/*
 * Distinguishes two kinds of download: a game or an asset.
 */
package com.belberix.download

enum class DownloadType {
    GAME,
    ASSET
}
