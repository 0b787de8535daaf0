/*
 * Extends the platform Time class to act as a time of day, built from hours, minutes and seconds,
 * that can be shifted by another Time's clock fields and compared to the whole second.
 */
package com.obredor.util;

public class Time extends android.text.format.Time {

    public Time () {
        this.set (0, 0, 0);
    }

    public Time (long millis) {
        this.set (millis);
    }

    public Time (int hour, int min, int sec) {
        this.set (hour, min, sec);
    }

    @Override
    public void set (long millis) {
        super.set (millis);
    }

    @Override
    public void set (int hour, int min, int sec) {
        // The day, month and year already held are kept, so only the clock fields change.
        super.set (sec, min, hour, this.monthDay, this.month, this.year);
    }

    public boolean compareTimeTo(Time time){
        // Both millisecond values are divided by 1000 first, so 1500 ms and 1999 ms count as
        // equal.
        if((this.toMillis(false)/1000)==(time.toMillis(false)/1000)){
            return true;
        }else{
            return false;
        }
    }

    public Time subtract (Time time) {
        // Only the argument's hour, minute and second are used, so subtracting 0:00:10 moves this
        // back by 10000 ms.
        this.set (this.toMillis (false) - time.hour*60*60*1000 - time.minute*60*1000 - time.second*1000);
        return this;
    }

    public static Time subtract (Time time1, Time time2) {
        // Works on a copy, so neither argument is changed.
        Time time = new Time(time1.toMillis(false));
        time.subtract(time2);
        return time;
    }

    public Time add (Time time) {
        this.set (this.toMillis (false) + time.hour*60*60*1000 + time.minute*60*1000 + time.second*1000);
        return this;
    }

    public static Time add (Time time1, Time time2) {
        Time time = new Time(time1.toMillis(false));
        time.add(time2);
        return time;
    }

    public static boolean compareTimes (Time time1, Time time2){
        return (time1.toMillis (false) / 1000) == (time2.toMillis (false) / 1000);
    }

    @Override
    public String toString () {
        return this.hour + ":" + this.minute + ":" + this.second;
    }

}
