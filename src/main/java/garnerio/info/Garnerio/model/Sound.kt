/*
 * Stores one sound setting as a Realm object keyed by soundID, and translates its soundName file
 * name into Android resources. The three lookup methods each switch on soundName alone. nameID
 * picks a string resource by group, name formats a numbered label, and identifier returns the raw
 * audio resource. None of them reads enabled or daily, and each falls back to a day-group value
 * when soundName is null or not in its table.
 */
package garnerio.info.Garnerio.model

import android.content.Context

import garnerio.info.Garnerio.R

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

/**
 * Declared open because Realm model classes must be subclassable.
 */
open class Sound : RealmObject() {
    @PrimaryKey
    @Required
    var soundID: String? = null
    var enabled: Boolean? = true
    var daily: Boolean? = true
    /**
     * This default agrees with the fallback in identifier, so a new Sound plays R.raw.giorno_3
     * whether soundName was left alone or set to an unknown name.
     */
    var soundName: String? = "giorno_3.mp3"

    /**
     * Returns only the unformatted string resource ID. Any of the eight notte_ files gives
     * night_sound, and every other value, including null and unknown names, gives day_sound, so
     * callers needing the number must use name.
     */
    fun nameID(): Int {
        return when (soundName) {
            "notte_1.mp3", "notte_2.mp3", "notte_3.mp3", "notte_4.mp3", "notte_5.mp3", "notte_6.mp3", "notte_7.mp3", "notte_8.mp3" -> R.string.night_sound
            else -> R.string.day_sound
        }
    }

    /**
     * Passes the file's number as a format argument: night_sound for notte_1 to notte_8 and
     * day_sound_android for giorno_1 to giorno_25. For example, giorno_14.mp3 gives
     * day_sound_android formatted with 14. A null or unlisted name is labeled as number 1, not as
     * the default giorno_3.
     */
    fun name(context: Context): String {

        return when (soundName) {
            "notte_1.mp3" -> context.getString(R.string.night_sound, 1)
            "notte_2.mp3" -> context.getString(R.string.night_sound, 2)
            "notte_3.mp3" -> context.getString(R.string.night_sound, 3)
            "notte_4.mp3" -> context.getString(R.string.night_sound, 4)
            "notte_5.mp3" -> context.getString(R.string.night_sound, 5)
            "notte_6.mp3" -> context.getString(R.string.night_sound, 6)
            "notte_7.mp3" -> context.getString(R.string.night_sound, 7)
            "notte_8.mp3" -> context.getString(R.string.night_sound, 8)
            "giorno_10.mp3" -> context.getString(R.string.day_sound_android, 10)
            "giorno_11.mp3" -> context.getString(R.string.day_sound_android, 11)
            "giorno_12.mp3" -> context.getString(R.string.day_sound_android, 12)
            "giorno_13.mp3" -> context.getString(R.string.day_sound_android, 13)
            "giorno_14.mp3" -> context.getString(R.string.day_sound_android, 14)
            "giorno_15.mp3" -> context.getString(R.string.day_sound_android, 15)
            "giorno_16.mp3" -> context.getString(R.string.day_sound_android, 16)
            "giorno_17.mp3" -> context.getString(R.string.day_sound_android, 17)
            "giorno_18.mp3" -> context.getString(R.string.day_sound_android, 18)
            "giorno_19.mp3" -> context.getString(R.string.day_sound_android, 19)
            "giorno_20.mp3" -> context.getString(R.string.day_sound_android, 20)
            "giorno_21.mp3" -> context.getString(R.string.day_sound_android, 21)
            "giorno_22.mp3" -> context.getString(R.string.day_sound_android, 22)
            "giorno_23.mp3" -> context.getString(R.string.day_sound_android, 23)
            "giorno_24.mp3" -> context.getString(R.string.day_sound_android, 24)
            "giorno_25.mp3" -> context.getString(R.string.day_sound_android, 25)
            "giorno_1.mp3" -> context.getString(R.string.day_sound_android, 1)
            "giorno_2.mp3" -> context.getString(R.string.day_sound_android, 2)
            "giorno_3.mp3" -> context.getString(R.string.day_sound_android, 3)
            "giorno_4.mp3" -> context.getString(R.string.day_sound_android, 4)
            "giorno_5.mp3" -> context.getString(R.string.day_sound_android, 5)
            "giorno_6.mp3" -> context.getString(R.string.day_sound_android, 6)
            "giorno_7.mp3" -> context.getString(R.string.day_sound_android, 7)
            "giorno_8.mp3" -> context.getString(R.string.day_sound_android, 8)
            "giorno_9.mp3" -> context.getString(R.string.day_sound_android, 9)
            else -> context.getString(R.string.day_sound_android, 1)
        }
    }

    /**
     * Maps each known file name to the raw resource of the same base name, e.g. notte_5.mp3 to
     * R.raw.notte_5. A new sound file needs a branch here and in name, and also in nameID if it is
     * a notte_ file.
     */
    fun identifier(): Int {
        return when (soundName) {
            "notte_1.mp3" -> R.raw.notte_1
            "notte_2.mp3" -> R.raw.notte_2
            "notte_3.mp3" -> R.raw.notte_3
            "notte_4.mp3" -> R.raw.notte_4
            "notte_5.mp3" -> R.raw.notte_5
            "notte_6.mp3" -> R.raw.notte_6
            "notte_7.mp3" -> R.raw.notte_7
            "notte_8.mp3" -> R.raw.notte_8
            "giorno_10.mp3" -> R.raw.giorno_10
            "giorno_11.mp3" -> R.raw.giorno_11
            "giorno_12.mp3" -> R.raw.giorno_12
            "giorno_13.mp3" -> R.raw.giorno_13
            "giorno_14.mp3" -> R.raw.giorno_14
            "giorno_15.mp3" -> R.raw.giorno_15
            "giorno_16.mp3" -> R.raw.giorno_16
            "giorno_17.mp3" -> R.raw.giorno_17
            "giorno_18.mp3" -> R.raw.giorno_18
            "giorno_19.mp3" -> R.raw.giorno_19
            "giorno_20.mp3" -> R.raw.giorno_20
            "giorno_21.mp3" -> R.raw.giorno_21
            "giorno_22.mp3" -> R.raw.giorno_22
            "giorno_23.mp3" -> R.raw.giorno_23
            "giorno_24.mp3" -> R.raw.giorno_24
            "giorno_25.mp3" -> R.raw.giorno_25
            "giorno_1.mp3" -> R.raw.giorno_1
            "giorno_2.mp3" -> R.raw.giorno_2
            "giorno_3.mp3" -> R.raw.giorno_3
            "giorno_4.mp3" -> R.raw.giorno_4
            "giorno_5.mp3" -> R.raw.giorno_5
            "giorno_6.mp3" -> R.raw.giorno_6
            "giorno_7.mp3" -> R.raw.giorno_7
            "giorno_8.mp3" -> R.raw.giorno_8
            "giorno_9.mp3" -> R.raw.giorno_9
            else -> R.raw.giorno_3
        }
    }
}
