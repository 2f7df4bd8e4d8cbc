/*
 * Creates and opens the school.db SQLite database through SQLiteOpenHelper. When the file does not
 * exist yet, onCreate runs the CREATE TABLE statements in TABLES in order. getWritableDb opens the
 * database for callers and creates it first if needed. The nine tables, users through
 * quiz_questions, each have an autoincrementing _id primary key.
 */
package com.brirotro.edu.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's local database and creates the tables that SchoolDataAccess reads and writes.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "school.db";
    /**
     * onCreate runs only when school.db does not exist. On a device that already has the file, a
     * change to TABLES reaches the database only when this number is raised, which makes
     * SQLiteOpenHelper call onUpgrade with the old and new numbers.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Order does not matter here because no statement refers to another table; each statement adds
     * one table with its own autoincrementing _id primary key.
     */
    private static final String[] TABLES = {
            "CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_master_uid TEXT, user_type TEXT, "
                    + "user_attendance_type TEXT, user_name TEXT, user_token TEXT, user_school_id TEXT, user_school_name TEXT, "
                    + "user_school_code TEXT, user_school_logo_url TEXT, user_school_logo_enable INTEGER, user_is_login INTEGER, "
                    + "user_access_rights TEXT, show_remove_ads_option INTEGER)",
            "CREATE TABLE children (_id INTEGER PRIMARY KEY AUTOINCREMENT, parent_userid TEXT, children_userid TEXT, "
                    + "children_name TEXT, children_username TEXT, children_transportation_pickup_points TEXT, "
                    + "children_transportation_driver_detail TEXT)",
            "CREATE TABLE notifications (_id INTEGER PRIMARY KEY AUTOINCREMENT, notication_userid TEXT, notication_id INTEGER, "
                    + "notication_name TEXT, notication_type TEXT, notication_date TEXT, notication_forward_id TEXT, notication_read TEXT)",
            "CREATE TABLE announcements (_id INTEGER PRIMARY KEY AUTOINCREMENT, announcement_userid TEXT, announcement_id INTEGER, "
                    + "announcement_name TEXT, announcement_usertype TEXT, announcement_time TEXT, announcement_sender TEXT, "
                    + "announcement_detail TEXT, announcement_attachments TEXT)",
            "CREATE TABLE exams (_id INTEGER PRIMARY KEY AUTOINCREMENT, exam_userid TEXT, exam_id INTEGER, exam_name TEXT, "
                    + "exam_standard TEXT, exam_details TEXT)",
            "CREATE TABLE results (_id INTEGER PRIMARY KEY AUTOINCREMENT, result_userid TEXT, result_student_name TEXT, "
                    + "result_id INTEGER, result_name TEXT, result_date TEXT, result_detail TEXT, result_std_div TEXT)",
            "CREATE TABLE quiz_category (_id INTEGER PRIMARY KEY AUTOINCREMENT, api_id INTEGER, user_id INTEGER, title TEXT, "
                    + "is_synced INTEGER)",
            "CREATE TABLE quiz_sub_category (_id INTEGER PRIMARY KEY AUTOINCREMENT, api_id INTEGER, category_id INTEGER, "
                    + "title TEXT, score REAL, is_synced INTEGER)",
            "CREATE TABLE quiz_questions (_id INTEGER PRIMARY KEY AUTOINCREMENT, api_id INTEGER, sc_id INTEGER, title TEXT, "
                    + "options TEXT, correct_option INTEGER, time_limit INTEGER, score REAL, total_score REAL, is_synced INTEGER)"
    };

    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            db.execSQL(table);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase getWritableDb() {
        // SQLiteOpenHelper keeps the opened database, so repeated calls return the same open
        // connection until it is closed; the first call may run onCreate.
        return getWritableDatabase();
    }
}
