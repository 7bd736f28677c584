/*
 * Session modes with durations of 7, 15 and 30, plus -1 and 999 for the two continuous modes.
 */
package garnerio.info.Garnerio.tools

enum class GarnerioSessionDuration(val duration: Int)
{
    Modality7GG(7),
    Modality15GG(15),
    Modality30GG(30),
    ModalityContinuos(-1),
    ModalityContinuosNoDataAcquisition(999);
}
