/*
 * Shows four number pickers for interval minutes and seconds, ready time and countdown, seeded
 * from a SharedPreferences handed in after the content view is set. Closing, whether by Save or by
 * back, copies the picker values into three Time objects, saves them under the picker names, and
 * then cancels. That cancel is what delivers the times to a cancel listener. The getters return
 * those same Time instances, so callers see whatever close last wrote.
 */
package com.obredor;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.NumberPicker;

import com.obredor.util.Time;

public class Dialog_ObreDorSettings extends Dialog
{
    private NumberPicker nPicker_Interval_Minutes;
    private NumberPicker nPicker_Interval_Seconds;
    private NumberPicker nPicker_ReadyAt;
    private NumberPicker nPicker_CountDownAt;

    /**
     * Created once in the constructor and mutated by close(); only their minute and second fields
     * are ever written here.
     */
    private Time timeInterval;
    private Time readyTime;
    private Time countDownTime;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor sharedPreferencesEditor;

    public Dialog_ObreDorSettings(Context context)
    {
        super(context);

        timeInterval = new Time();
        readyTime = new Time();
        countDownTime = new Time();
    }

    /**
     * Must run after setContentView, because the pickers are looked up by id, and close() depends
     * on the fields set here. Interval minutes, interval seconds and ready time range from 0 to
     * 60, and countdown from 0 to 5. A missing key starts its picker at 0.
     */
    public void UpdateDialogComponents(SharedPreferences preferences)
    {
        sharedPreferences = preferences;

        nPicker_Interval_Minutes = findViewById(R.id.nPicker_Interval_Minutes);
        nPicker_Interval_Seconds = findViewById(R.id.nPicker_Interval_Seconds);
        nPicker_ReadyAt = findViewById(R.id.nPicker_ReadyAt);
        nPicker_CountDownAt = findViewById(R.id.nPicker_CountDownAt);

        nPicker_Interval_Minutes.setMaxValue(60);
        nPicker_Interval_Minutes.setMinValue(0);
        nPicker_Interval_Minutes.setValue(sharedPreferences.getInt("nPicker_Interval_Minutes", 0));

        nPicker_Interval_Seconds.setMaxValue(60);
        nPicker_Interval_Seconds.setMinValue(0);
        nPicker_Interval_Seconds.setValue(sharedPreferences.getInt("nPicker_Interval_Seconds", 0));

        nPicker_ReadyAt.setMaxValue(60);
        nPicker_ReadyAt.setMinValue(0);
        nPicker_ReadyAt.setValue(sharedPreferences.getInt("nPicker_ReadyAt", 0));

        nPicker_CountDownAt.setMaxValue(5);
        nPicker_CountDownAt.setMinValue(0);
        nPicker_CountDownAt.setValue(sharedPreferences.getInt("nPicker_CountDownAt", 0));
    }

    @Override
    public void onBackPressed()
    {
        // Back saves the values like the Save button instead of just dismissing.
        close();
    }

    public void close()
    {
        timeInterval.minute = nPicker_Interval_Minutes.getValue();
        timeInterval.second = nPicker_Interval_Seconds.getValue();
        readyTime.second = nPicker_ReadyAt.getValue();
        countDownTime.second = nPicker_CountDownAt.getValue();

        sharedPreferencesEditor = sharedPreferences.edit();

        sharedPreferencesEditor.putInt("nPicker_Interval_Minutes", nPicker_Interval_Minutes.getValue());
        sharedPreferencesEditor.putInt("nPicker_Interval_Seconds", nPicker_Interval_Seconds.getValue());
        sharedPreferencesEditor.putInt("nPicker_ReadyAt", nPicker_ReadyAt.getValue());
        sharedPreferencesEditor.putInt("nPicker_CountDownAt", nPicker_CountDownAt.getValue());

        // commit() writes synchronously, so the values are stored before cancel() notifies the
        // listener.
        sharedPreferencesEditor.commit();

        // Comes last so the cancel listener reads the times filled above.
        cancel();
    }

    public Time getTimeInterval() {

        return timeInterval;
    }

    public Time getReadyTime() {

        return readyTime;
    }

    public Time getCountDownTime() {

        return countDownTime;
    }
}
