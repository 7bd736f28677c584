/*
 * Four fixed choices of daily alert frequency, each paired with an integer value.
 */
package garnerio.info.Garnerio.tools

enum class AlertFrequencyDaily(val frequency: Int)
{
    TEN(10),
    FIFTHEEN(15),
    TWENTY(20),
    TWENTYFIVE(25);
}
