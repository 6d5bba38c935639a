/*
 * Holds a date and time as six int fields; @Keep stops shrinking from removing them.
 */
package com.hikvision.hpsclient;

import androidx.annotation.Keep;

@Keep
public class AbsTime {
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
}
