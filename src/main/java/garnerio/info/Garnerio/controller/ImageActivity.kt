/*
 * Shows one localized image from the app's bundled assets and closes when it is tapped.
 * localizedURLForPage builds an asset path from the first configured locale's language code, and
 * getImageBitmap strips the asset prefix and decodes that file. A failed read or decode leaves the
 * image view as the layout defines it. Tapping the image ends the activity with RESULT_OK.
 */
package garnerio.info.Garnerio.controller

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.ConfigurationCompat

import garnerio.info.Garnerio.R

import java.io.BufferedInputStream
import java.io.IOException

class ImageActivity : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)
        val mImageView = findViewById<ImageView>(R.id.imageView)
        mImageView.isClickable = true
        val bitmap = getImageBitmap(localizedURLForPage())
        if (bitmap != null)
        {
            findViewById<ImageView>(R.id.imageView).setImageBitmap(bitmap)
        }
        findViewById<ImageView>(R.id.imageView).setOnClickListener { close() }
    }

    fun localizedURLForPage(): String
    {
        var path = "file:///android_asset/html/"
        val locale = ConfigurationCompat.getLocales(resources.configuration)[0]
        path += locale!!.language
        path += "/" + "foto-finale.jpg"
        val imageView = findViewById<ImageView>(R.id.imageView)
        Log.v("ImageActivity", imageView.toString())
        return path
    }

    private fun getImageBitmap(url: String): Bitmap?
    {
        var bm: Bitmap? = null
        try
        {
            // Bundled assets are read through the AssetManager; a URL connection cannot open them.
            val inputStream = assets.open(url.removePrefix("file:///android_asset/"))
            val bis = BufferedInputStream(inputStream)
            // decodeStream returns null for data it cannot decode, which onCreate checks before
            // setting the image.
            bm = BitmapFactory.decodeStream(bis)
            inputStream.close()
            bis.close()
        }
        catch (e: IOException)
        {
            // A missing asset, for example no folder for the device language, ends here and the
            // method returns null.
            Log.e("ImageActivity", "Error getting bitmap", e)
        }
        return bm
    }

    fun close()
    {
        // No result data is returned; the caller sees only RESULT_OK.
        setResult(Activity.RESULT_OK, null)
        finish()
    }
}
