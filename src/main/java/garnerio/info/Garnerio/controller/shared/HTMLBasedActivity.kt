/*
 * Provides an open activity base that shows bundled or remote HTML pages in a WebView with a title
 * label. Subclasses call bindUI after setting a layout containing webView and pageTitle, then call
 * loadPage. loadPage turns a page name into a URL through localizedURLForPage. That method picks a
 * remote URL when a network is reported, and otherwise walks a chain of asset folders, using
 * assetExists to test each candidate.
 */
package garnerio.info.Garnerio.controller.shared

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.StrictMode
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.ConfigurationCompat

import garnerio.info.GarnerioResearch.R

import java.io.IOException
import java.io.InputStream

open class HTMLBasedActivity : AppCompatActivity() {

    var webView:WebView? = null
    var pageTitleView:TextView? = null
    private val TAG: String = HTMLBasedActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installs a VM policy built with no checks enabled, replacing any policy set earlier in
        // the process.
        val builder: StrictMode.VmPolicy.Builder =
            StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
    }

    open fun bindUI(){
        webView = findViewById(R.id.webView)
        // Loads every clicked link in this same WebView and returns true so the system does not
        // hand it to another app; a null URL is swallowed.
        webView!!.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                url?.let {
                    view?.loadUrl(url)
                }
                return true
            }
        }
        pageTitleView = findViewById(garnerio.info.Garnerio.R.id.pageTitle)
    }

    // a page title of -1 leaves the current title unchanged
    fun loadPage(htmlPage:String?, htmlPageTitle:Int = -1){
        // A null page name does nothing, not even a title change.
        htmlPage?.let {
            Log.v(TAG, it)
            val urlToLoad = localizedURLForPage(it)
            Log.v(TAG, urlToLoad)

            if(htmlPageTitle != -1){
                Log.v(TAG, htmlPageTitle.toString())
                pageTitleView?.text = getString(htmlPageTitle)
            }

            webView?.loadUrl(urlToLoad)
        }
    }

    open fun setListeners(){}

    fun localizedURLForPage(htmlPage: String):String{
        // Only the first, highest-priority locale is used.
        val locales = ConfigurationCompat.getLocales(resources.configuration)
        val locale = locales[0]
        val language = locale.language
        val country = locale.country

        Log.v(TAG, language)
        Log.v(TAG, country)

        var urlToLoad:String
        if (isNetworkAvailable()){
            // Portuguese in any country, es-CO and in-ID use a language-country folder on the
            // remote site, and others use the language alone; for example, pt-BR gives
            // pt-BR/page.html but es-ES gives es/page.html.
            urlToLoad = if  ((language == "pt")
                || ((language == "es") && (country == "CO"))
                || ((language == "in") && (country == "ID"))) {
                "https://www.app-guide.example/guide/android/research/html/$language-$country/${htmlPage}.html"
            } else {
                "https://www.app-guide.example/guide/android/research/html/$language/${htmlPage}.html"
            }
        } else {
            // Offline, the assets are tried as language-country, then language, then en. For
            // example, fr-CA with only html/fr present resolves to html/fr/page.html. The en file
            // is returned without being checked.
            val defaultFilePath = "html/$language-$country/${htmlPage}.html"
            urlToLoad = "file:///android_asset/$defaultFilePath"
            if (!assetExists(defaultFilePath)) {
            // get base language
                val backupFilePath = "html/$language/${htmlPage}.html"
                urlToLoad = "file:///android_asset/$backupFilePath"
                if (!assetExists(backupFilePath)) {
                    val finalFallbackPath = "html/en/${htmlPage}.html"
                    urlToLoad = "file:///android_asset/$finalFallbackPath"
                }
            }
        }
        Log.v(TAG, urlToLoad)
        Log.v(TAG, webView.toString())
        return urlToLoad
    }

    private fun assetExists(assetURL:String):Boolean{
        var inputStream: InputStream? = null
        val assetManager  = resources.assets
        try {
            // AssetManager.open throws IOException for a missing asset, which lands in the catch
            // and yields false; the stream is closed in finally either way.
            inputStream  = assetManager.open(assetURL)
            if(inputStream == null) return false else return true
        } catch (e: IOException) {
            e.printStackTrace()
        } finally  {
            if (inputStream != null)
                try {
                    inputStream ?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
        }
        return false
    }

    private fun isNetworkAvailable(): Boolean {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Treats any reported active network as online; it does not check that the remote page can
        // actually be reached.
        return connectivityManager.activeNetworkInfo != null
    }
}
