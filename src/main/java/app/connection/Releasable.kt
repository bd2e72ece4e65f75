package app.connection

/** Something that holds resources: set up before use, released when done. */
interface Releasable {
    fun initialize()

    fun release()
}
