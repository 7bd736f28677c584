/*
 * Turns a stored percentage into a BruxismDiagnosis by matching it exactly against the fixed Freq
 * values; any value that none of them matches falls back to INSUFFICIENT_DATA.
 */
package garnerio.info.Garnerio.tools

class FrequencyPercents(val percent: Int)
{
    enum class Freq(val percent: Int)
    {
        /**
         * calculateDiagnosis has no branch for -1, so this value yields the default
         * INSUFFICIENT_DATA, like any unlisted value.
         */
        INSUFFICIENT_DATA(-1),
        ABSENT(20),
        LOW(40),
        MODERATE(50),
        HIGH(60),
        VERY_HIGH(100)
    }

    fun calculateDiagnosis() : BruxismDiagnosis {

        var diagnosis = BruxismDiagnosis.INSUFFICIENT_DATA

        // Matches only exact values: 50 gives MODERATE, but 45 or 70 match no branch and keep
        // INSUFFICIENT_DATA.
        when(percent)
        {
            Freq.ABSENT.percent ->
            {
                diagnosis = BruxismDiagnosis.NONE
            }
            Freq.LOW.percent ->
            {
                diagnosis = BruxismDiagnosis.OCCASIONAL
            }
            Freq.MODERATE.percent ->
            {
                diagnosis = BruxismDiagnosis.MODERATE
            }
            Freq.HIGH.percent ->
            {
                diagnosis = BruxismDiagnosis.SEVER
            }
            Freq.VERY_HIGH.percent ->
            {
                diagnosis = BruxismDiagnosis.VERY_SEVER
            }
        }

        return diagnosis;
    }
}
