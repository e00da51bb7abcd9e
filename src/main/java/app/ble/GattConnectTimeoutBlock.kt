/*
 * Suspends until the connection deferred completes and returns its Boolean result.
 */
package app.ble

import kotlinx.coroutines.CompletableDeferred

internal suspend fun gattConnectTimeoutBlock(connected: CompletableDeferred<Boolean>): Boolean {
  return connected.await()
}
