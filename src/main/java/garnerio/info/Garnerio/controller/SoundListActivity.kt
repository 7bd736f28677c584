/*
 * Lets the user choose the sound for one alert and hear each choice before confirming it. onCreate
 * opens the default Realm and finds the Alert whose type matches the "type" intent extra. It
 * queries the Sounds whose daily flag matches that alert, imports sounds.json from assets, and
 * prepares a MediaPlayer for the alert's current sound. Tapping a row makes that sound current and
 * plays it through playSound; the Done button returns its soundID. Any change to the query results
 * rebuilds the adapter, and onDestroy releases the player and closes Realm, so it must run last.
 */
package garnerio.info.Garnerio.controller

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.adapter.SoundRealmAdapter
import garnerio.info.Garnerio.model.Alert
import garnerio.info.Garnerio.model.Sound

import io.realm.Realm
import io.realm.RealmResults

import java.io.IOException

class SoundListActivity : AppCompatActivity() {

    private val TAG = SoundListActivity::class.java.simpleName

    private var soundListView: RecyclerView? = null

    var mediaPlayer: MediaPlayer? = null
    private var currentSound: Sound? = null

    var realm: Realm? = null
    private var sounds: RealmResults<Sound>? = null
    private lateinit var adapter: SoundRealmAdapter
    private var currentSoundPosition = 0

    /**
     * Rebuilds the whole adapter on every change to the results; the lambda's own sounds parameter
     * is ignored and the field is read instead.
     */
    private val realmChangeListener = { sounds: RealmResults<Sound> -> this.setUpRecyclerView()}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sound_list)

        //UI Binding
        soundListView = findViewById(R.id.soundListView)

        realm = Realm.getDefaultInstance()

        val alertType = intent.getStringExtra("type")
        val alert = realm?.where(Alert::class.java)?.equalTo("type", alertType)?.findFirst()
        sounds = realm?.where(Sound::class.java)?.equalTo("daily", alert?.isDaily())?.findAll()
        // Registered before the import below, so rows written by that import reach the list
        // through setUpRecyclerView.
        sounds?.addChangeListener(realmChangeListener)

        loadJsonFromStream()

        currentSound = alert?.sound
        // Throws if no Alert matched the extra or the alert has no sound, which ends onCreate
        // before the list is set up.
        val soundResID = currentSound!!.identifier()
        // Created but not started; playSound releases it before creating the next one.
        mediaPlayer = MediaPlayer.create(this, soundResID)

        Log.i(TAG, "on create tag_frag_reports")

        Log.i(TAG, "recycler view $soundListView")
        setUpRecyclerView()

        findViewById<Button>(R.id.buttonSettingsDone).setOnClickListener { done() }
    }

    private fun setUpRecyclerView() {
        adapter =  SoundRealmAdapter(sounds!!, this) { selectedSound: Sound ->
            println(selectedSound.soundName)
            currentSound = selectedSound
            playSound()
        }
        // Highlights the row of the current sound; after a tap and a later Realm change, the
        // rebuilt adapter keeps the tapped sound selected.
        adapter.currentSelection = currentSound?.soundID
        Log.i(TAG, "adapter $soundListView")
        this.soundListView?.adapter = adapter

        val layoutManager = LinearLayoutManager(this)
        this.soundListView?.layoutManager = layoutManager

        this.soundListView?.setHasFixedSize(true)
    }

    override fun onDestroy() {
        if(currentSound != null) {
            try {
                // A playing player is stopped; any player is released.
                if (mediaPlayer?.isPlaying!!) {
                    mediaPlayer?.stop()
                }
                mediaPlayer?.release()
            } catch(e: Exception) {
                e.printStackTrace()
            }
        }
        realm?.close()
        super.onDestroy()
    }

    private fun done() {
        val resultIntent = Intent()
        resultIntent.putExtra("resultField", "soundID")
        // The extra holds null if no current sound was ever set.
        resultIntent.putExtra("resultValue", this.currentSound?.soundID)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    private fun cancel() {
        setResult(Activity.RESULT_CANCELED, null)
        finish()
    }

    /**
     * Each tap releases the previous player before creating the next, so at most one player is
     * held at a time.
     */
    fun playSound() {
        if(currentSound != null) {
            val soundResID = currentSound!!.identifier()
            try {
                if (mediaPlayer?.isPlaying!!) {
                    mediaPlayer?.stop()
                }
                mediaPlayer?.release()
                mediaPlayer = MediaPlayer.create(this, soundResID)
                mediaPlayer?.start()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The whole file is written in one transaction; on IOException the transaction is cancelled
     * and rethrown, which stops onCreate, while use still closes the stream.
     */
    private fun loadJsonFromStream() = assets.open("sounds.json").use { inputStream ->

        try {
            realm!!.beginTransaction()
            realm!!.createOrUpdateAllFromJson(Sound::class.java, inputStream)
            realm!!.commitTransaction()
        } catch(e: IOException) {
            if(realm!!.isInTransaction) {
                realm!!.cancelTransaction()
            }
            e.message?.let { Log.e(TAG, it) }
            throw RuntimeException(e)
        }
    }
}
