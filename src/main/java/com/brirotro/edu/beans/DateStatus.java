/*
 * Works out where a set of dates lies relative to today. The constructor parses datesJson as an
 * array of objects, each with a "date" string in dd/MM/yyyy. It finds the earliest and latest
 * dates and compares them with AppUtils.getTodayDate() to set status. The other members are plain
 * getters and setters around that result.
 */
package com.brirotro.edu.beans;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.brirotro.edu.utils.AppUtils;

public class DateStatus {

    public String title;

    public String description;

    public int count;

    public String extra;

    /**
     * Stays -2 when the no-arg constructor is used, the array is empty, today is null, or the JSON
     * or a date fails to parse.
     */
    public int status = -2;

    public String datesJson;

    public DateStatus() {

    }

    /**
     * Instance initializers run before any constructor body, so this formatter is ready when the
     * constructor parses, even though it is declared below the no-arg constructor.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

    public DateStatus(String title, String description, int count, String datesJson) {
        this.title = title;
        this.description = description;
        this.count = count;
        this.datesJson = datesJson;
        try {
            JSONArray dates = new JSONArray(datesJson);
            // Leaving here keeps status at -2 instead of reading an element that is not there.
            if (dates.length() == 0) return;
            Date today = AppUtils.getTodayDate();
            if(today == null) return;
            // min starts at the first date so the loop can only lower it. max starts at 0 so any
            // date after the epoch raises it.
            long min = dateFormat.parse(((JSONObject) dates.get(0)).getString("date")).getTime();
            long max = 0;
            long millis;
            for (int i = 0; i < dates.length(); i++) {

                millis = dateFormat.parse(((JSONObject) dates.get(i)).getString("date")).getTime();
                if (millis > max) {
                    max = millis;
                }
                if (millis < min) {
                    min = millis;
                }
            }

            // 1: all dates are upcoming, -1: all dates are past, 0: today lies within the range
            if (max == min) {
                // With a single distinct date, the sign of compareTo gives the status directly: a
                // date after today gives a positive value, meaning upcoming.
                status = new Date(max).compareTo(today);
            } else {
                // For example, with dates 01/03/2024 and 10/03/2024 and today 05/03/2024, neither
                // check fires, so status ends as 0.
                if (today.before(new Date(min))) {
                    status = 1;
                    return;
                }
                if (today.after(new Date(max))) {
                    status = -1;
                    return;
                }
                status = 0;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDatesJson() {
        return datesJson;
    }

    public void setDatesJson(String datesJson) {
        this.datesJson = datesJson;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public int getStatus() {
        return status;
    }
}
