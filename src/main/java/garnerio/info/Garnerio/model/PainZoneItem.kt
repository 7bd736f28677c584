/*
 * Pain zone number and intensity that can be written to and rebuilt from an Android Parcel.
 */
package garnerio.info.Garnerio.model

import android.os.Parcel
import android.os.Parcelable

class PainZoneItem() : Parcelable{
    var painZone:Int = 0
    var painIntensity:Int = 0


    /**
     * Reads the fields in the order writeToParcel writes them, intensity then zone; a null Parcel
     * leaves both at 0.
     */
    constructor(source: Parcel?) : this() {
        if (source != null) {
            painIntensity = source.readInt()
            painZone = source.readInt()
        }
    }

    /**
     * The write order here must match the Parcel constructor, or zone and intensity swap when read
     * back.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeInt(painIntensity)
        dest?.writeInt(painZone)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PainZoneItem> {
        override fun createFromParcel(source: Parcel): PainZoneItem {
            return PainZoneItem(source)
        }

        override fun newArray(size: Int): Array<PainZoneItem?> {
            return arrayOfNulls(size)
        }
    }

}
