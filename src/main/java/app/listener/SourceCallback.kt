package app.listener

import app.source.CastSource

/**
 * Hands a CastSource to the implementer through onSource.
 */
interface SourceCallback {
    fun onSource(source: CastSource)
}
