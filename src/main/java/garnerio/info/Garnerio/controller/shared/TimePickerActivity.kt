/*
 * Lets the user edit the hour and minute of a time passed in by the launching Intent, and hands
 * the edited time back as an activity result. onCreate reads the "resultField", "resultValue" and
 * "titleView" extras, keeps the time in timeValue and shows it on a 24-hour picker. When Done is
 * tapped, an unchanged picker leads to cancel(). Otherwise the new hour and minute are written
 * into timeValue before done() returns it.
 */
package garnerio.info.Garnerio.controller.shared

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import garnerio.info.Garnerio.R
import kotlinx.android.synthetic.main.activity_time_picker.*
import java.util.Calendar
import java.util.Date

class TimePickerActivity : AppCompatActivity() {

    /**
     * Returned unchanged under "resultField", or as an empty string when absent.
     */
    var field : String? = null
    /**
     * Starts as the incoming time and is overwritten with the edited time before done() reads it.
     */
    var timeValue : Date? = null

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_time_picker)

        timePicker.setIs24HourView(true)

        field = intent?.getStringExtra("resultField")
        // Falls back to the current moment when the caller passes no "resultValue".
        val value = intent?.getLongExtra("resultValue", Date().time)
        val title = intent?.getStringExtra("titleView")
        timePickerTitle.text = (title?.capitalize())

        timeValue = Date(value!!)
        val instance = Calendar.getInstance()
        instance.time = timeValue

        // The hour and minute properties need API 23; older devices use the deprecated currentHour
        // and currentMinute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            timePicker.hour = instance.get(Calendar.HOUR_OF_DAY)
            timePicker.minute = instance.get(Calendar.MINUTE)
        }
        else{
            @Suppress("DEPRECATION")
            timePicker.currentHour = instance.get(Calendar.HOUR_OF_DAY)
            @Suppress("DEPRECATION")
            timePicker.currentMinute = instance.get(Calendar.MINUTE)
        }

        buttonSettingsDone.setOnClickListener{
            val calendar = Calendar.getInstance()
            calendar.time = timeValue
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Compares the picker with the stored time, so Done without any change reports a
                // cancellation rather than a result.
                if (timePicker.hour == calendar.get(Calendar.HOUR_OF_DAY) &&
                        timePicker.minute == calendar.get(Calendar.MINUTE)){
                    cancel()
                }
                else {
                    // Only hour and minute are replaced; date, seconds and milliseconds stay, so
                    // 14:30:45 picked as 15:05 becomes 15:05:45.
                    calendar.set(Calendar.HOUR_OF_DAY, timePicker.hour)
                    calendar.set(Calendar.MINUTE, timePicker.minute)
                    timeValue = calendar.time
                    done()
                }
            }
            else {
                if (@Suppress("DEPRECATION")timePicker.currentHour == calendar.get(Calendar.HOUR_OF_DAY) &&
                        @Suppress("DEPRECATION")timePicker.currentMinute == calendar.get(Calendar.MINUTE)){
                    cancel()
                }
                else{
                    @Suppress("DEPRECATION")

                    val hours = timePicker.currentHour
                    @Suppress("DEPRECATION")
                    val minutes = timePicker.currentMinute

                    calendar.set(Calendar.HOUR_OF_DAY, hours)
                    calendar.set(Calendar.MINUTE, minutes)
                    timeValue = calendar.time
                    done()
                }
            }
        }
    }

    private fun done() {
        val resultIntent = Intent()
        resultIntent.putExtra(
            "resultField",
            if (field == null){ "" }
            else { field }
        )
        // Sent as epoch milliseconds.
        resultIntent.putExtra("resultValue", timeValue?.time)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    private fun cancel() {
        setResult(Activity.RESULT_CANCELED, null)
        finish()
    }
}
