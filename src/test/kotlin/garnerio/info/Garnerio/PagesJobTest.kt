/*
 * Checks which page URL the web-view screens load, and which title they show, both online and
 * offline. goOffline clears the active network on the shadow ConnectivityManager, and from then on
 * screens are expected to load from the bundled asset folder instead of the online base. open
 * passes the optional page name and title resource as the "page" and "pageTitle" extras. url reads
 * the last URL given to the shadow WebView.
 */
package garnerio.info.Garnerio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.webkit.WebView
import android.widget.TextView

import garnerio.info.Garnerio.controller.AboutActivity
import garnerio.info.Garnerio.controller.DiagnosisActivity
import garnerio.info.Garnerio.controller.DocumentsActivity
import garnerio.info.Garnerio.controller.HelpActivity
import garnerio.info.Garnerio.controller.TroubleshootingActivity
import garnerio.info.Garnerio.tools.BruxismDiagnosis

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Help, about, troubleshooting, documents and diagnosis pages. */
@RunWith(RobolectricTestRunner::class)
class PagesJobTest {

    @Before
    fun setUp() = newProcess()

    private val app get() = RuntimeEnvironment.getApplication()
    private val online = "https://www.app-guide.example/guide/android/research/html/"
    private val offline = "file:///android_asset/html/"

    private fun goOffline() =
            shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

    /**
     * Extras are added only for arguments that are given, so screens opened without a page or a
     * title get an intent with no such keys.
     */
    private fun open(type: Class<out Activity>, page: String? = null, title: Int? = null): Activity {
        val intent = Intent(app, type)
        page?.let { intent.putExtra("page", it) }
        title?.let { intent.putExtra("pageTitle", it) }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun url(screen: Activity) = shadowOf(screen.findViewById<WebView>(R.id.webView)).lastLoadedUrl
    private fun title(screen: Activity) = screen.findViewById<TextView>(R.id.pageTitle).text.toString()

    @Test
    fun eachScreenShowsItsBundledPageOfflineAndItsTitle() {
        goOffline()
        val screens = listOf(
                Triple(open(HelpActivity::class.java, "garnerio-setting-alert-report", R.string.garnerio_setting_report_title),
                        "garnerio-setting-alert-report", "Daily report"),
                Triple(open(AboutActivity::class.java), "curriculum", "Curriculum"),
                Triple(open(TroubleshootingActivity::class.java), "troubleshooting", "Troubleshooting"),
                Triple(open(DocumentsActivity::class.java), "documents", "Documents"),
                Triple(open(DiagnosisActivity::class.java, BruxismDiagnosis.MODERATE.url), BruxismDiagnosis.MODERATE.url, null))
        for ((screen, page, title) in screens) {
            assertEquals(offline + "en/$page.html", url(screen))
            // Opening the asset and closing it straight away throws, and so fails the test, if the
            // expected page is not bundled under html/en.
            app.assets.open("html/en/$page.html").close()
            // The diagnosis entry carries a null title, so its title view is not checked.
            title?.let { assertEquals(it, title(screen)) }
        }
    }

    @Test
    fun pageLanguageFallsBackOfflineAndUsesTheLocaleOnline() {
        // Online: language-country folders only for pt, es-CO and in-ID, else the language.
        for ((locale, folder) in listOf("pt-rBR" to "pt-BR", "es-rCO" to "es-CO", "es-rES" to "es", "en-rUS" to "en")) {
            // setQualifiers changes the configuration for activities built after it. In the
            // qualifier the r prefix marks the region, so es-rCO maps to the es-CO folder while
            // es-rES falls back to plain es.
            RuntimeEnvironment.setQualifiers(locale)
            assertEquals(locale, online + "$folder/documents.html", url(open(DocumentsActivity::class.java)))
        }
        // Offline: lang-country asset, then lang, then en; only html/en is bundled.
        goOffline()
        for (locale in listOf("en-rGB", "fr-rFR", "pt-rBR")) {
            RuntimeEnvironment.setQualifiers(locale)
            // Offline, every locale lands on the en asset, including pt-rBR, which gets its own
            // folder online.
            assertEquals(locale, offline + "en/troubleshooting.html", url(open(TroubleshootingActivity::class.java)))
        }
    }
}
