/*
 * Callback interface through which a CastSource instance is handed to the caller.
 */
package app.listener

import com.syvovio.mmp.castsource.CastSource

interface SourceCallback {
    fun onSource(source: CastSource)
}
