/*
 * Fixed choices of bite alert frequency, each carrying an integer value.
 */
package garnerio.info.Garnerio.tools

enum class AlertFrequencyBiteAlert(val frequency: Int)
{
    TEN(10),
    TWENTY(20),
    THIRTY(30)
}
