/*
 * States that a gallery save reports: in progress, succeeded, or failed with message text.
 */
package com.daldetor.mockup

sealed class DownloadResult {
    object Success: DownloadResult()
    object Downloading: DownloadResult()
    data class Error(val error: String): DownloadResult()
}
