/*
 * Provides an open AppCompatActivity base whose onCreate only delegates to the superclass, for
 * subclasses to extend.
 */
package garnerio.info.Garnerio.controller.shared

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

open class FormActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    protected fun formSetUp() {
    }
}
