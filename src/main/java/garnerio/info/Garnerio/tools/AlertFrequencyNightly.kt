/*
 * Three choices of nightly alert frequency, holding the integers one through three.
 */
package garnerio.info.Garnerio.tools

enum class AlertFrequencyNightly(val frequency: Int)
{
    ONE(1),
    TWO(2),
    THREE(3);
}
