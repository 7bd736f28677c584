package garnerio.info.Garnerio

/**
 * What the Android build generates for this flavour; the research build is the one made here.
 */
object BuildConfig {
    /**
     * The flavour of this build as a string constant; flavour checks compare against this value.
     */
    const val FLAVOR = "research"
}
