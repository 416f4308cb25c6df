package id.zaldaro.core

import kotlinx.coroutines.CompletableDeferred

/** Tunggu keputusan penerima atas tawaran transfer. */
internal suspend fun awaitAccepted(pending: CompletableDeferred<Boolean>): Boolean = pending.await()
