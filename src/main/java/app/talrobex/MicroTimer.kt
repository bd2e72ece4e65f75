/*
 * Monotonic microseconds from System.nanoTime, for measuring intervals, not wall time.
 */
package app.talrobex

object MicroTimer {
    fun nowMicros(): Long {
        return (System.nanoTime()) / 1000
    }
}
