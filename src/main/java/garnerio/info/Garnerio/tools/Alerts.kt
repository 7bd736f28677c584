/*
 * Kinds of alert, each mapped to a distinct integer type code from 1 to 5.
 */
package garnerio.info.Garnerio.tools

enum class Alerts(val type: Int)
{
    DAILY(1),
    NIGHTLY(2),
    AWAKENING(3),
    REPOR(4),
    BITE(5)
}
