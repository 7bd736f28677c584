/*
 * Tests of the migration of an older store file. startOnStoredFile writes garnerio.realm in the
 * files dir as JSON: a schemaVersion and, per model class, its rows, with one Report "old" linking
 * the given BruxismData rows by $id. It then runs the application's onCreate again and resets
 * process state, so the next Realm access opens and migrates that file. Schema 0 rows, which have
 * no alert type, must come out with alert_type 1; schema 1 rows must keep their alertType value as
 * alert_type.
 */
package garnerio.info.Garnerio

import garnerio.info.Garnerio.model.BruxismData
import garnerio.info.Garnerio.model.Report

import io.realm.Realm

import org.json.JSONArray
import org.json.JSONObject

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.io.File

/** Data upgrade. */
@RunWith(RobolectricTestRunner::class)
class UpgradeJobTest {

    @Before
    fun setUp() = newProcess()

    /** A BruxismData row as the schema 0 app stored it (no alert type), with extra fields. */
    private fun row(id: Int, condition: String, extra: Map<String, Any> = emptyMap()) = JSONObject(mapOf(
            "\$id" to id, "muscleTension" to false, "teethClenched" to false, "teethGrinding" to false,
            "teethContact" to false, "relaxed" to false, "hasPain" to false, "reportID" to null,
            "painZones" to JSONArray()) + extra).put(condition, true)

    /** The app starts again (a new process) on a store file left by an older version of the app. */
    private fun startOnStoredFile(schemaVersion: Int, vararg data: JSONObject) {
        // bruxismData lists the rows' $id values in argument order, so the report links them in
        // that order.
        val report = JSONObject(mapOf("\$id" to 100, "reportID" to "old", "date" to System.currentTimeMillis(),
                "bruxismData" to JSONArray(data.map { it.getInt("\$id") })))
        val classes = JSONObject(mapOf("garnerio.info.Garnerio.model.Report" to JSONArray(listOf(report)),
                "garnerio.info.Garnerio.model.BruxismData" to JSONArray(data.toList())))
        val app = RuntimeEnvironment.getApplication()
        File(app.filesDir, "garnerio.realm").writeText(
                JSONObject(mapOf("schemaVersion" to schemaVersion, "classes" to classes)).toString())
        // Runs a second time, after the test runner's own call, so the application opens the file
        // just written.
        app.onCreate()
        newProcess()
    }

    @Test
    fun schemaZeroRowsGetAlertTypeOne() {
        startOnStoredFile(0, row(1, "teethClenched"), row(2, "relaxed"))

        val data = Realm.getDefaultInstance().where(Report::class.java).equalTo("reportID", "old").findFirst()!!.bruxismData!!
        // Both linked rows, in link order, get type 1.
        assertEquals(listOf(1, 1), data.map { it.alert_type })
        assertTrue(data[0]!!.teethClenched && data[1]!!.relaxed)
    }

    @Test
    fun schemaOneAlertTypeIsKeptUnderItsNewName() {
        // Rows stored with alertType 3 and 1 must read back as alert_type 3 and 1.
        startOnStoredFile(1, row(1, "teethGrinding", mapOf("alertType" to 3)), row(2, "relaxed", mapOf("alertType" to 1)))

        val data = Realm.getDefaultInstance().where(BruxismData::class.java).findAll()
        assertEquals(listOf(3, 1), data.map { it.alert_type })
        assertTrue(data[0]!!.teethGrinding)
    }
}
