package app.util

/** The log tag of an object: its class's simple name. */
val Any.tag: String
    get() = tagOf(this)

fun tagOf(any: Any): String = any.javaClass.simpleName.ifEmpty { any.javaClass.name }
