/*
 * Suspends until the deferred completes, returning its value or rethrowing its failure.
 */
package app.ble

import kotlinx.coroutines.CompletableDeferred

internal suspend fun <T> awaitResult(deferred: CompletableDeferred<T>): T {
  return deferred.await()
}
