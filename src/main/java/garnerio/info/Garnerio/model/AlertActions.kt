/*
 * Persists one alert action option, keyed by a unique action id, with its display text, color,
 * link and image.
 */
package garnerio.info.Garnerio.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

open class AlertActions : RealmObject() {
    @PrimaryKey
    @Required
    var actionID: String? = null
    var text: String? = null
    var color: String? = null
    var url: String? = null
    var image: String? = null


}
