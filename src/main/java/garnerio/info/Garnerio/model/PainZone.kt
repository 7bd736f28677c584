/*
 * Realm record of one pain zone's number, intensity and name, backlinked to the BruxismData
 * records whose painZones list holds it.
 */
package garnerio.info.Garnerio.model

import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects

open class PainZone : RealmObject() {
    var painZone = 0;
    var painIntensity = 0;
    var name = ""

    @LinkingObjects("painZones")
    private val bruxismData: RealmResults<BruxismData>? = null
}
