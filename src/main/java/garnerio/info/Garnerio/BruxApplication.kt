/*
 * Initialises Realm when the process starts. It then installs a default configuration for the
 * named database at schema version 2, which Realm.getDefaultInstance() uses and which migrates
 * older files.
 */
package garnerio.info.Garnerio

import android.app.Application

import io.realm.Realm
import io.realm.RealmConfiguration

class BruxApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Realm.init(this)
        val realmConfig = RealmConfiguration.Builder()
                .name("garnerio.realm")
                .schemaVersion(2)
                .migration { realm, oldVersion, newVersion ->
                    // DynamicRealm exposes an editable schema
                    var oldVersion = oldVersion
                    // oldVersion is copied to a var so the steps chain. A version-0 file gets
                    // alertType, set to 1 on every BruxismData row, and then the rename; a
                    // version-1 file gets only the rename.
                    if (oldVersion == 0L) {
                        realm.schema?.get("BruxismData")
                                ?.addField("alertType", Int::class.java)
                                ?.transform { obj -> obj.set("alertType", 1) }

                        oldVersion++
                    }
                    if (oldVersion == 1L) {
                        realm.schema?.get("BruxismData")?.renameField("alertType","alert_type");
                    }
                }
                .build()

        Realm.setDefaultConfiguration(realmConfig)

    }

}
