/*
 * Application tiers, each mapped to an integer version code from 0 to 3.
 */
package garnerio.info.Garnerio.tools

enum class GarnerioVersion(val version: Int)
{
    BASIC(0),
    ADVANCED(1),
    RESEARCH(2),
    RIEDUCATION(3)
}
