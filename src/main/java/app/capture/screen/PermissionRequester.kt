/*
 * Contract for obtaining the screen capture permission result, releasing the requester, and
 * receiving orientation changes.
 */
package app.capture.screen

import app.capture.screen.ScreenPermissionDialogFragment.PermissionResult

interface PermissionRequester {
    suspend fun awaitPermission(): PermissionResult?
    fun dispose()
    fun setOrientationListener(listener: (orientation: Int) -> Unit)
}
