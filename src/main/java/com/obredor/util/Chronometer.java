package com.obredor.util;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.obredor.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Text view showing time elapsed since mBase, redrawn every 10 ms while it is both visible and
 * started. Elapsed time before the base shows with a leading "-". Interval settings drive the
 * coloured and sounding stages.
 */
public class Chronometer extends AppCompatTextView {
    private static final String TAG = "Chronometer";
    private long mBase;
    private boolean mRunning;
    private boolean mStarted;
    private boolean mVisible;
    private static final int TICK_WHAT = 2;
    private long timeElapsed;
    private int hoursElapsed;
    private int minutesElapsed;
    private int secondsElapsed;
    private TimerStage timerStage = TimerStage.NONE;
    /**
     * Set when GO is entered, so the following second advances the cycle targets exactly once.
     */
    private boolean _prompNextInterval = false;
    private Time nextTimeInterval = new Time(0, 0, 0);
    private Time nextReadyTime = new Time(0, 0, 0);
    private Time nextCountDownTime = new Time(0, 0, 0);
    private MediaPlayer mediaPlayer;
    /**
     * Interface definition for a callback to be invoked on every tick
     * of the Chronometer.
     */
    public interface OnChronometerTickListener {
        /**
         * Notification that the chronometer has changed.
         */
        void onChronometerTick(Chronometer chronometer);
    }
    private long mBaseSave = 0;
    private int mSecondTrigger = 0;
    private int mMinuteTrigger = 0;
    private OnChronometerTickListener mOnChronometerTickListener;
    private Time beforeStartTime;
    private Time currentTime = new Time();
    private long waitTime = 0;
    private boolean isWaiting = false;
    /**
     * Remaining-time marks during the wait before start: long warning at 10 s, SET at 5 s, GO at
     * 0.
     */
    private Time waitWarningTime = new Time(0,0,10);
    private Time waitCountDownTime = new Time(0,0,5);
    private Time waitGoTime = new Time(0,0,0);

    private Time _timeInterval;
    private Time _readyTime;
    private Time _countDownTime;

    private boolean timeAccuracyEnabled = true; //if true, this will give an additional set of digits after the seconds are presented
    private String timeAccuracy = "00"; //this can be anything between "0" and "000"

    private boolean cycleEnabled = false;
    private boolean waitEnabled = false;

    public enum TIME_ACCURACY {
        NONE,
        TENS,
        HUNDREDS,
        THOUSANDS
    }

    public enum TimerStage {
        NONE,
        IDLE,
        READY_WARNING_SHORT,
        READY_WARNING,
        READY_WARNING_LONG,
        READY_IDLE,
        SET,
        GO
    }

    /**
     * Initialize this Chronometer object.
     * Sets the base to the current time.
     */
    @SuppressWarnings ("UnusedDeclaration")
    public Chronometer (Context context) {
        this(context, null, 0);
    }

    /**
     * Initialize with standard view layout information.
     * Sets the base to the current time.
     */
    @SuppressWarnings ("UnusedDeclaration")
    public Chronometer (Context context, AttributeSet attrs) {
        this (context, attrs, 0);
    }

    /**
     * Initialize with standard view layout information and style.
     * Sets the base to the current time.
     */
    @SuppressWarnings ("UnusedDeclaration")
    public Chronometer (Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
        init ();
    }

    private void init () {
        mBase = SystemClock.elapsedRealtime ();
        updateText (mBase);
    }

    /**
     * Set the time that the count-up timer is in reference to.
     *
     * @param base Use the {@link SystemClock# elapsedRealtime} time base.
     */
    @SuppressWarnings ("UnusedDeclaration")
    public void setBase (long base) {
        // The base is pushed forward by the wait, so the display starts negative and counts up
        // through zero. With a 2 minute wait it first shows -00:02:00.
        mBase = base + waitTime;
        dispatchChronometerTick ();
        updateText (SystemClock.elapsedRealtime ());
    }

    /**
     * Return the base time as set through {@link #setBase}.
     */
    @SuppressWarnings ("UnusedDeclaration")
    public long getBase () {
        return mBase;
    }

    /**
     * Sets the listener to be called when the chronometer changes.
     *
     * @param listener The listener.
     */
    @SuppressWarnings ("UnusedDeclaration")
    public void setOnChronometerTickListener (
            OnChronometerTickListener listener) {
        mOnChronometerTickListener = listener;
    }

    /**
     * @return The listener (may be null) that is listening for chronometer change
     * events.
     */
    @SuppressWarnings ("UnusedDeclaration")
    public OnChronometerTickListener getOnChronometerTickListener () {
        return mOnChronometerTickListener;
    }

    /**
     * Start counting up.  This does not affect the base as set from {@link # setBase}, just
     * the view display.
     * <p/>
     * Chronometer works by regularly scheduling messages to the handler while the
     * widget is visible.  To make sure resource leaks do not occur, the user should
     * make sure that each start() call has another call to {@link # stop}
     */
    public void start () {
        setupStart ();
        mStarted = true;
        updateRunning ();
    }

    /**
     * Pause the count up
     */
    public void pause () {
        mStarted = false;
        // The offset is stored as base minus now, which is the negated elapsed time. Base 1000
        // paused at 6000 stores -5000, and resuming at 9000 gives base 4000, still 5000 elapsed.
        mBaseSave = mBase - SystemClock.elapsedRealtime ();
        updateRunning ();
    }

    /**
     * Resume the counting
     */
    public void resume () {
        mBase = SystemClock.elapsedRealtime () + mBaseSave;
        mStarted = true;
        updateRunning ();
    }

    /**
     * Stop counting up.  This does not affect the base as set from {@link #setBase}, just
     * the view display.
     * <p/>
     * This stops the messages to the handler, effectively releasing resources that would
     * be held as the chronometer is running, via {@link #start}.
     */
    @SuppressWarnings ("UnusedDeclaration")
    public void stop () {
        mStarted = false;
        updateRunning ();
        // Only the stage and colour are reset and the last sound released; the base and the shown
        // text stay.
        resetDefaults ();
        stopSound ();
    }

    /**
     * Starts or stops the counting without setting up the intervals or resetting the display.
     *
     * @param running If true, starts the chronometer.  If false, stops it.
     */
    @SuppressWarnings ("UnusedDeclaration")
    public void setStarted (boolean running) {
        mStarted = running;
        updateRunning ();
    }

    @Override
    protected void onDetachedFromWindow () {
        super.onDetachedFromWindow ();
        mVisible = false;
        updateRunning ();
        stopSound ();
    }

    @Override
    protected void onWindowVisibilityChanged (int visibility) {
        super.onWindowVisibilityChanged (visibility);
        // INVISIBLE and GONE both stop the ticks.
        mVisible = visibility == VISIBLE;
        updateRunning ();
    }

    private void resetDefaults () {
        timerStage = TimerStage.IDLE;
        setTextColor (Color.WHITE);
    }

    /**
     * Runs once per change of the seconds value. Warning stages sound once and fall to READY_IDLE.
     * SET is left as is, so its beep repeats every second until updateTextStage moves on.
     */
    private synchronized void onSecondTrigger () {
        updateTextStage ();

        switch (timerStage) {
            case IDLE:
                setTextColor (Color.WHITE);
                break;
            case READY_WARNING_SHORT:
                setTextColor (Color.CYAN);
                activateSound (R.raw.countdown_ready_short);
                timerStage = TimerStage.READY_IDLE;
                break;
            case READY_WARNING:
                setTextColor (Color.CYAN);
                activateSound (R.raw.countdown_ready);
                timerStage = TimerStage.READY_IDLE;
                break;
            case READY_WARNING_LONG:
                setTextColor (Color.CYAN);
                activateSound (R.raw.countdown_ready_long);
                timerStage = TimerStage.READY_IDLE;
                break;
            case READY_IDLE:
                setTextColor (Color.CYAN);
                break;
            case SET:
                setTextColor (Color.YELLOW);
                activateSound (R.raw.beep_g5);
                break;
            case GO:
                setTextColor (Color.GREEN);
                activateSound (R.raw.beep_c6);
                break;
            default:
                break;

        }
    }

    synchronized private void activateSound (Integer soundID) {
        // Releases any earlier player so at most one MediaPlayer is held.
        stopSound ();
        mediaPlayer = MediaPlayer.create (getContext (), soundID);
        mediaPlayer.start ();
    }

    synchronized private void stopSound () {
        if (mediaPlayer != null) {
            mediaPlayer.stop ();
            mediaPlayer.release ();
            mediaPlayer = null;
        }
    }

    private synchronized void onMinuteTrigger () {
    }

    private synchronized void updateClockText (Calendar currentTime) {
        String formatedTime = new SimpleDateFormat ("HH:mm:ss.00").format (currentTime.getTime ());
        setText (formatedTime);
    }

    /**
     * Before the base the elapsed time is negative. The sign goes to isWaiting and the digits come
     * from the absolute value. 3,725,430 ms with "00" accuracy reads 01:02:05.43.
     */
    private synchronized void updateText (long now) {
        long seconds, minutes, hours, milliseconds;
        timeElapsed = now - mBase;

        isWaiting = timeElapsed < 0;

        timeElapsed = Math.abs (timeElapsed);

        DecimalFormat format2 = new DecimalFormat ("00");
        DecimalFormat format3 = new DecimalFormat (timeAccuracy);

        hours = timeElapsed / (3600 * 1000);
        hoursElapsed = (int) hours;
        long remaining = timeElapsed % (3600 * 1000);
        minutes = remaining / (60 * 1000);
        minutesElapsed = (int) minutes;
        // Taking the total modulo a minute gives the same result as the hour remainder, because an
        // hour is a whole number of minutes.
        remaining = timeElapsed % (60 * 1000);
        seconds = remaining / 1000;
        secondsElapsed = (int) seconds;
        milliseconds = 0;
        // The pattern length picks the digits: 1 gives tenths, 2 hundredths, 3 milliseconds.
        if (timeAccuracy.length () == 1) {
            milliseconds = ((int) timeElapsed) % 1000 / 100;
        }
        if (timeAccuracy.length () == 2) {
            milliseconds = ((int) timeElapsed) % 1000 / 10;
        }
        if (timeAccuracy.length () == 3) {
            milliseconds = ((int) timeElapsed) % 1000;
        }

        // Whole seconds only. While waiting this is the time left, and stage checks compare
        // against it.
        currentTime.set (hoursElapsed, minutesElapsed, secondsElapsed);

        String text = isWaiting ? "-" : "";

        text += format2.format (hours) + ":";
        text += format2.format (minutes) + ":";
        text += format2.format (seconds);

        if (timeAccuracyEnabled) {
            text += "." + format3.format (milliseconds);
        }
        setText (text);
    }

    private void setupStart () {

        // Cycling needs all three settings. Setters and turnOffIntervals only take effect here, at
        // the next start().
        cycleEnabled = (_countDownTime != null && _readyTime != null && _timeInterval != null);

        if (cycleEnabled) {
            // Targets are set unless all three settings are zero. Interval 0:05:00, ready 0:01:00
            // and countdown 0:00:05 give ready at 0:04:00, SET at 0:04:55 and GO at 0:05:00.
            if (!((Time.compareTimes (_countDownTime, new Time (0, 0, 0)) && Time.compareTimes (_readyTime, new Time (0, 0, 0))) && Time.compareTimes (_timeInterval, new Time (0, 0, 0)))) {
                nextReadyTime = Time.subtract (_timeInterval, _readyTime);
                nextCountDownTime = Time.subtract (_timeInterval, _countDownTime);
                nextTimeInterval = new Time (_timeInterval.toMillis (false));
            }
        }
    }

    /**
     * Matches are whole-second equality, so each stage is entered only during its exact second.
     * Otherwise the previous stage is kept. The order of checks decides which stage wins when two
     * targets share a second.
     */
    private synchronized void updateTextStage () {
        if (isWaiting) {
            if (currentTime.compareTimeTo (waitWarningTime)) {
                timerStage = TimerStage.READY_WARNING_LONG;
            } else if (currentTime.compareTimeTo (waitCountDownTime)) {
                timerStage = TimerStage.SET;
            } else if (currentTime.compareTimeTo (waitGoTime)) {
                timerStage = TimerStage.GO;
            }
        } else if (cycleEnabled) {
            if (nextReadyTime.compareTimeTo (currentTime)) {
                timerStage = TimerStage.READY_WARNING_LONG;
            } else if (Time.compareTimes (Time.subtract (nextTimeInterval, new Time (0, 0, 10)), currentTime)) {
                timerStage = TimerStage.READY_WARNING_SHORT;
            } else if (nextCountDownTime.compareTimeTo (currentTime)) {
                timerStage = TimerStage.SET;
            } else if (nextTimeInterval.compareTimeTo (currentTime)) {
                timerStage = TimerStage.GO;
                _prompNextInterval = true;
            } else if (_prompNextInterval) {
                timerStage = TimerStage.IDLE;
                _prompNextInterval = false;
                nextTimeInterval.add (_timeInterval);
                nextCountDownTime.add (_timeInterval);
                nextReadyTime.add (_timeInterval);
            } else if (timerStage == TimerStage.GO) {
                timerStage = TimerStage.IDLE;
            }
        } else {
            timerStage = TimerStage.IDLE;
        }
    }

    private void updateTriggers () {
        // Fires only when the value differs from the last seen one. Both start at 0, so the first
        // value after start fires only if it is nonzero.
        if (mSecondTrigger != secondsElapsed) {
            onSecondTrigger ();
            mSecondTrigger = secondsElapsed;
        }

        if (mMinuteTrigger != minutesElapsed) {
            onMinuteTrigger ();
            mMinuteTrigger = minutesElapsed;
        }
    }

    private void updateRunning () {
        boolean running = mVisible && mStarted;
        // Acting only on a change keeps a single tick message chain alive, however often this is
        // called.
        if (running != mRunning) {
            if (running) {
                updateText (SystemClock.elapsedRealtime ());
                updateTriggers ();
                dispatchChronometerTick ();
                mHandler.sendMessageDelayed (Message.obtain (mHandler, TICK_WHAT), 10);
            } else {
                mHandler.removeMessages (TICK_WHAT);
            }
            mRunning = running;
        }
    }

    /**
     * The message chain continues only while mRunning; removeMessages in updateRunning breaks it.
     */
    private Handler mHandler = new Handler () {
        @Override
        public void handleMessage (Message m) {
            if (mRunning) {
                updateText (SystemClock.elapsedRealtime ());
                updateTriggers ();
                dispatchChronometerTick ();
                sendMessageDelayed (Message.obtain (this, TICK_WHAT), 10);
            }
        }
    };

    void dispatchChronometerTick () {
        if (mOnChronometerTickListener != null) {
            mOnChronometerTickListener.onChronometerTick (this);
        }
    }

    public void setInterval (Time time) {
        _timeInterval = time;
    }

    public void setReadyTimeAt (Time time) {
        _readyTime = time;
    }

    public void setCountDownAt (Time time) {
        _countDownTime = time;
    }

    public void setTimeAccuracy (TIME_ACCURACY timeAccuracy) {
        // NONE keeps the last digit pattern, so switching back to enabled output is not possible
        // without another value.
        switch (timeAccuracy) {
            case NONE:
                timeAccuracyEnabled = false;
                break;
            case TENS:
                timeAccuracyEnabled = true;
                this.timeAccuracy = "0";
                break;
            case HUNDREDS:
                timeAccuracyEnabled = true;
                this.timeAccuracy = "00";
                break;
            case THOUSANDS:
                timeAccuracyEnabled = true;
                this.timeAccuracy = "000";
                break;
            default:
                break;
        }
        // Redraws with mBase as now, so the display shows zero, not the running count.
        updateText (mBase);
    }

    public void setBeforeStartTime (Time time) {
        beforeStartTime = time;
        // Only the minute field counts: Time(0, 2, 30) gives 120000 ms. It applies to the base at
        // the next setBase.
        waitTime = (long) time.minute * 60 * 1000l;
        updateText (mBase - waitTime);
    }

    public long getTimeElapsed () {
        return timeElapsed;
    }

    public int getHoursElapsed () {
        return hoursElapsed;
    }

    public int getMinutesElapsed () {
        return minutesElapsed;
    }

    public int getSecondsElapsed () {
        return secondsElapsed;
    }

    public Time getCurrentTime () {
        return currentTime;
    }

    public Time getBeforeStartTime () {
        return beforeStartTime;
    }

    public long getWaitTime () {
        return waitTime;
    }

    public boolean isRunning () {
        return mRunning;
    }

    public void turnOffIntervals () {
        _countDownTime = null;
        _readyTime = null;
        _timeInterval = null;
    }

}
