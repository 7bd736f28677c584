/*
 * Standalone Parcelable.Creator for PainZoneItem that builds items through its Parcel constructor,
 * the same way as the class's companion CREATOR.
 */
package garnerio.info.Garnerio.model

import android.os.Parcel
import android.os.Parcelable

class PainZoneItemCreator : Parcelable.Creator<PainZoneItem> {
    override fun createFromParcel(source: Parcel): PainZoneItem {
        return PainZoneItem(source)
    }

    override fun newArray(size: Int): Array<PainZoneItem?> {
        return arrayOfNulls(size)
    }

}
