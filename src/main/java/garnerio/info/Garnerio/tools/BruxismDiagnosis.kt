/*
 * Diagnosis levels, each holding a numeric severity, a page key and a title key; severity rises
 * from 0 for NONE to 4 for VERY_SEVER.
 */
package garnerio.info.Garnerio.tools

enum class BruxismDiagnosis(val value : Int, val url: String, val text: String)
{
    NONE(0,"diagnosis-no-bruxism", "diagnosis-no-bruxism-title"),
    OCCASIONAL(1,"diagnosis-occasional-bruxism", "diagnosis-occasional-bruxism-title"),
    MODERATE(2,"diagnosis-moderate-bruxism", "diagnosis-moderate-bruxism-title"),
    SEVER(3,"diagnosis-severe-bruxism", "diagnosis-severe-bruxism-title"),
    VERY_SEVER(4,"diagnosis-very-severe-bruxism", "diagnosis-very-severe-bruxism-title"),
    /**
     * Sits outside the 0 to 4 severity range with -1 and holds no page or title key.
     */
    INSUFFICIENT_DATA(-1,"","")
}
