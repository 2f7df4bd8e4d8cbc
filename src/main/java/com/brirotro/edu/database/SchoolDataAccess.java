/*
 * Caches a school app's data in a local SQLite database reached through MySQLiteHelper: user
 * accounts with a login flag, a parent's children and their transport details, notifications,
 * announcements, exams, results, and a three-level quiz store of categories, sub-categories and
 * questions. Public methods follow one pattern: take a readable or writable database from the
 * helper, run queries or writes, close the cursors, then close the helper, so no connection stays
 * open between calls. Login state is the user_is_login column; every method that logs an account
 * in clears the flag on all rows first through logoutAll. Quiz syncing marks stale rows, upserts
 * what the server sent and deletes what stayed marked, while sub-category scores combine a stored
 * total with penalties of questions whose is_synced is -1.
 */
package com.brirotro.edu.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.brirotro.edu.beans.Child;
import com.brirotro.edu.beans.DateStatus;
import com.brirotro.edu.beans.Difficulty;
import com.brirotro.edu.beans.ExamResult;
import com.brirotro.edu.beans.Announcement;
import com.brirotro.edu.beans.UserAccount;
import com.brirotro.edu.beans.Notice;
import com.brirotro.edu.beans.Notification;
import com.brirotro.edu.beans.Quiz;
import com.brirotro.edu.beans.QuizQuestion;
import com.brirotro.edu.beans.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class SchoolDataAccess {

    /**
     * Sole source of database connections; nearly every method closes it at the end, so each call
     * reopens the database.
     */
    private final MySQLiteHelper helper;
    /**
     * Reassigned at the start of each method and by logoutAll; it carries no state from one call
     * to the next.
     */
    private SQLiteDatabase database;

    /**
     * Projection for the children table, used by getChild and getChildren so their cursors hold
     * only these columns.
     */
    private final String[] childrenColumns = {"_id", "parent_userid", "children_userid", "children_name", "children_username"};
    /**
     * Projection for getNotifications; the columns it reads by name must appear here or
     * getColumnIndex returns -1.
     */
    private final String[] notificationColumns = {"_id", "notication_userid", "notication_id", "notication_name", "notication_type",
            "notication_date", "notication_type", "notication_forward_id", "notication_read"};
    /**
     * Projection for exam queries; getExams, getExamName and getExamDetails read only columns
     * listed here.
     */
    private final String[] examColumns = {"_id", "exam_userid", "exam_id", "exam_name", "exam_standard", "exam_details"};
    /**
     * Projection for result queries; it includes result_student_name and result_date, which
     * getResults leaves unread but the single-value getters use.
     */
    private final String[] resultColumns = {"_id", "result_userid", "result_student_name", "result_id", "result_name", "result_date", "result_detail", "result_std_div"};

    /**
     * Only builds the helper; no database is opened until a method runs.
     */
    public SchoolDataAccess(Context context) {
        helper = new MySQLiteHelper(context);

    }

    /**
     * Adds one children row with no check for an existing pair, so calling it twice stores the
     * child twice; the return is true in every case.
     */
    public boolean insertChild(String parent_userid, String children_userid, String children_name, String children_username) {
        database = helper.getWritableDb();

        ContentValues values = new ContentValues();
        values.put("parent_userid", parent_userid);
        values.put("children_userid", children_userid);
        values.put("children_name", children_name);
        values.put("children_username", children_username);

        database.insert("children", null, values);
        helper.close();
        return true;
    }

    /**
     * Stores new notifications for a user and returns false without touching the database when the
     * list is empty. Ad entries (isAd == 1) are skipped, and so is any id already in the table,
     * whichever user stored it. The numeric type is turned into a word through t before storing,
     * and getNotifications turns the word back into the same index. Inserts run in one
     * transaction, so they are committed together.
     */
    public boolean saveNotifications(String userId, ArrayList<Notification> notifications) {
        if (notifications.size() == 0) return false;

        // Index order must match the switch in getNotifications; type must be 0 to 6, because a
        // larger or negative value throws ArrayIndexOutOfBoundsException.
        String[] t = {"announcement", "result", "exam", "attendance", "fees", "placement", "syllabus_planner"};
        database = helper.getWritableDb();
        database.beginTransaction();
        for (Notification notification : notifications) {
            if (notification.isAd == 1) {
                continue;
            }

            // The duplicate check matches notication_id alone, not the user, so an id saved under
            // one user is never inserted for another.
            Cursor cursor = database.rawQuery("SELECT * FROM notifications WHERE notication_id = ? LIMIT 1", new String[]{String.valueOf(notification.id)});
            boolean stored = cursor.getCount() > 0;
            cursor.close();

            if (stored)
                continue;

            ContentValues values = new ContentValues();
            values.put("notication_userid", userId);
            values.put("notication_id", notification.id);
            values.put("notication_name", notification.title);
            // For example, type 2 is stored as "exam" and read back as 2; type 6 is stored as
            // "syllabus_planner".
            values.put("notication_type", t[notification.type]);
            values.put("notication_date", notification.notifDate);
            values.put("notication_forward_id", notification.target);
            values.put("notication_read", notification.notifIsRead);

            database.insert("notifications", null, values);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        helper.close();
        return true;
    }

    /**
     * Upserts announcements keyed on user id plus announcement id and returns false for an empty
     * list. A new row gets all list fields. An existing row has only name, type, time and sender
     * rewritten, so announcement_detail and announcement_attachments written earlier by
     * saveAnnouncementDetail survive a list refresh. Everything runs in one transaction.
     */
    public boolean saveAnnouncements(String userId, List<Announcement> announcements) {
        if (announcements.size() == 0) return false;
        // Index order must match the switch in getAnnouncements; for example, type 4 is stored as
        // "birthday" and read back as 4, and an index outside 0 to 5 throws.
        String[] t = {"admin", "staff", "faculty", "system", "birthday", "faculty_birthday"};
        database = helper.getWritableDb();
        database.beginTransaction();
        for (Announcement a : announcements) {
            // The same user/id pair selects the row here and in the update below, so the update
            // touches exactly the row this lookup found.
            Cursor cursor = database.query("announcements", null, "announcement_userid=? AND announcement_id=?", new String[]{userId, String.valueOf(a.id)}, null, null, null);
            ContentValues values = new ContentValues();
            if (cursor.getCount() == 0) {
                cursor.close();
                values.put("announcement_userid", userId);
                values.put("announcement_id", a.id);
                values.put("announcement_name", a.title);
                values.put("announcement_usertype", t[a.type]);
                values.put("announcement_time", a.annDate);
                values.put("announcement_sender", a.sentBy);

                database.insert("announcements", null, values);
            } else {
                cursor.close();
                values.put("announcement_name", a.title);
                values.put("announcement_usertype", t[a.type]);
                values.put("announcement_time", a.annDate);
                values.put("announcement_sender", a.sentBy);

                database.update("announcements", values, "announcement_userid=? AND announcement_id=?", new String[]{userId, String.valueOf(a.id)});
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        helper.close();
        return true;
    }

    /**
     * Upserts one announcement with its full detail for the same user/id key as saveAnnouncements.
     * Unlike the list save, usertype is stored as notice.type without index mapping, and the
     * detail and attachments columns are written as well. Attachments are serialized to a JSON
     * string with Gson, and getAnnouncement passes that string back to the Notice constructor
     * unparsed.
     */
    public boolean saveAnnouncementDetail(String userId, Notice notice) {
        database = helper.getWritableDb();

        Cursor cursor = database.query("announcements", null, "announcement_userid=? AND announcement_id=?", new String[]{userId, String.valueOf(notice.id)}, null, null, null);
        ContentValues values = new ContentValues();
        if (cursor.getCount() != 0) {
            values.put("announcement_name", notice.title);
            values.put("announcement_usertype", notice.type);
            // The regex "\\\\" matches one literal backslash, so every backslash is removed; the
            // text a\/b becomes a/b.
            values.put("announcement_detail", notice.details.replaceAll("\\\\", ""));
            values.put("announcement_time", notice.date);
            values.put("announcement_attachments", new Gson().toJson(notice.attachments));
            values.put("announcement_sender", notice.sentBy);

            database.update("announcements", values, "announcement_userid=? AND announcement_id=?", new String[]{userId, String.valueOf(notice.id)});
        } else {
            values.put("announcement_userid", userId);
            values.put("announcement_id", notice.id);
            values.put("announcement_name", notice.title);
            values.put("announcement_usertype", notice.type);
            values.put("announcement_detail", notice.details.replaceAll("\\\\", ""));
            values.put("announcement_time", notice.date);
            values.put("announcement_attachments", new Gson().toJson(notice.attachments));
            values.put("announcement_sender", notice.sentBy);

            database.insert("announcements", null, values);
        }

        cursor.close();
        helper.close();
        return true;
    }

    /**
     * Returns the first row matching the user and announcement id, or null when none exists; annId
     * is bound as text.
     */
    public Notice getAnnouncement(String userId, String annId) {
        Notice notice = null;
        database = helper.getReadableDatabase();

        Cursor cursor = database.query("announcements", null, "announcement_userid=? AND announcement_id=?", new String[]{userId, annId}, null, null, null);
        if (cursor.moveToFirst())
            notice = new Notice(
                    cursor.getInt(cursor.getColumnIndex("announcement_id")),
                    cursor.getString(cursor.getColumnIndex("announcement_name")),
                    cursor.getString(cursor.getColumnIndex("announcement_usertype")),
                    cursor.getString(cursor.getColumnIndex("announcement_detail")),
                    cursor.getString(cursor.getColumnIndex("announcement_time")),
                    cursor.getString(cursor.getColumnIndex("announcement_attachments")),
                    cursor.getString(cursor.getColumnIndex("announcement_sender"))
            );

        cursor.close();
        helper.close();

        return notice;
    }

    /**
     * Adds one exam row with no duplicate check; getExams later lists rows per user newest exam_id
     * first, and deleteExam removes them by id.
     */
    public boolean insertExam(String userid, int exam_id, String exam_name, String exam_standard, String exam_details) {
        database = helper.getWritableDb();

        ContentValues values = new ContentValues();
        values.put("exam_userid", userid);
        values.put("exam_id", exam_id);
        values.put("exam_standard", exam_standard);
        values.put("exam_name", exam_name);
        values.put("exam_details", exam_details);

        database.insert("exams", null, values);
        helper.close();
        return true;
    }

    /**
     * Adds one result row with no duplicate check; result_student_name and result_date are stored
     * here but read only through getResultStudentName and getResultDate.
     */
    public boolean insertResult(String user_id, String studentName, ExamResult item) {
        database = helper.getWritableDb();

        ContentValues values = new ContentValues();
        values.put("result_userid", user_id);
        values.put("result_student_name", studentName);
        values.put("result_id", item.id);
        values.put("result_name", item.name);
        values.put("result_date", item.date);
        values.put("result_detail", item.detail);
        values.put("result_std_div", item.stdDiv);

        database.insert("results", null, values);
        helper.close();
        return true;
    }

    /**
     * Logs in the account for account.token. If a row with that token exists, it is only flagged
     * as logged in and false is returned to signal that no new row was added. Otherwise a full row
     * is inserted with the flag set and true is returned. Access rights and the remove-ads option
     * are not written here; updateAccessRightsByToken, updateAccessRightsByMasterUid and
     * updateRemoveAdsOption set them later.
     */
    public boolean saveUser(UserAccount account) {
        database = helper.getWritableDb();

        // Clears every login flag first, so accounts logged in earlier are no longer flagged once
        // this account is marked.
        logoutAll();

        Cursor cursor = database.query("users", null, "user_token=?", new String[]{account.token}, null, null, null);
        if (cursor.getCount() != 0) {
            cursor.close();
            ContentValues values = new ContentValues();
            values.put("user_is_login", 1);
            database.update("users", values, "user_token=?", new String[]{account.token});
            helper.close();
            return false;
        }

        cursor.close();

        ContentValues values = new ContentValues();
        values.put("user_master_uid", account.masterUid);
        values.put("user_type", account.type);  // user role
        values.put("user_attendance_type", account.attendanceType);
        values.put("user_name", account.name);
        values.put("user_token", account.token);
        values.put("user_school_id", account.schoolId);
        values.put("user_school_name", account.schoolName);
        values.put("user_school_code", account.schoolCode);
        values.put("user_school_logo_url", account.schoolLogoUrl);
        // Stored as 1 or 0; the readers turn it back into a boolean by comparing with 1.
        values.put("user_school_logo_enable", account.schoolLogoEnabled ? 1 : 0);
        values.put("user_is_login", 1);

        database.insert("users", null, values);
        helper.close();

        return true;
    }

    /**
     * Rewrites school name, logo, logo switch and attendance type on every row with the given
     * token; enabled is stored as given, and readers treat only 1 as true.
     */
    public boolean updateSchoolInfo(String token, String name, String logoUrl, int enabled, String attendanceType) {
        database = helper.getWritableDb();

        ContentValues values = new ContentValues();
        values.put("user_school_name", name);
        values.put("user_school_logo_url", logoUrl);
        values.put("user_school_logo_enable", enabled);
        values.put("user_attendance_type", attendanceType);

        database.update("users", values, "user_token=?", new String[]{token});
        helper.close();
        return true;
    }

    /**
     * Stores the switch as 1 or 0 on the rows with that token; the account readers report true
     * only for 1.
     */
    public boolean updateRemoveAdsOption(String token, boolean show) {
        database = helper.getWritableDb();

        ContentValues values = new ContentValues();
        values.put("show_remove_ads_option", show ? 1 : 0);

        database.update("users", values, "user_token=?", new String[]{token});
        helper.close();
        return true;
    }

    /**
     * Returns the first row whose login flag is 1, or null when none is flagged.
     * getColumnIndexOrThrow makes a missing column fail loudly instead of reading index -1. The
     * two boolean fields are true only when the stored integer is exactly 1.
     */
    public synchronized UserAccount getLoggedInUser() {

        UserAccount account = null;
        database = helper.getReadableDatabase();

        Cursor cursor = database.query("users", null, "user_is_login=?", new String[]{"1"}, null, null, null);
        if (cursor != null) {

            if (cursor.moveToFirst()) {
                account = new UserAccount(
                        cursor.getString(cursor.getColumnIndexOrThrow("user_token")),
                        cursor.getString(cursor.getColumnIndexOrThrow("user_master_uid")),
                        cursor.getString(cursor.getColumnIndexOrThrow("user_name")),
                        cursor.getString(cursor.getColumnIndexOrThrow("user_type")),
                        cursor.getString(cursor.getColumnIndexOrThrow("user_attendance_type")),
                        cursor.getString(cursor.getColumnIndexOrThrow("user_school_id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("user_school_code")),
                        cursor.getString(cursor.getColumnIndexOrThrow("user_school_name")),
                        cursor.getString(cursor.getColumnIndexOrThrow("user_school_logo_url")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("user_school_logo_enable")) == 1,
                        cursor.getString(cursor.getColumnIndexOrThrow("user_access_rights")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("show_remove_ads_option")) == 1
                );
            }
            cursor.close();
            helper.close();
        }
        return account;
    }

    /**
     * Clears all login flags, then flags the rows with this master uid; if no row matches, nobody
     * is logged in afterwards. Returns true in every case.
     */
    public boolean loginByMasterUid(String masterUid) {
        logoutAll();
        ContentValues values = new ContentValues();
        values.put("user_is_login", 1);

        database = helper.getWritableDb();
        database.update("users", values, "user_master_uid=?", new String[]{masterUid});
        helper.close();
        return true;
    }

    /**
     * Clears all login flags, then flags the account of whichever row the unordered query returns
     * first. With an empty users table nobody ends up logged in, and the method still returns
     * true.
     */
    public boolean loginLastUser() {
        logoutAll();

        database = helper.getWritableDb();
        String masterUid;
        Cursor cursor = database.query("users", null, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            masterUid = cursor.getString(cursor.getColumnIndexOrThrow("user_master_uid"));
            cursor.close();
            ContentValues values = new ContentValues();
            values.put("user_is_login", 1);

            database.update("users", values, "user_master_uid=?", new String[]{masterUid});
        }
        helper.close();
        return true;
    }

    /**
     * Clears the login flag on every row, since a null where clause matches all rows. It does not
     * close the helper; each caller closes it after its own work.
     */
    private void logoutAll() {
        ContentValues values = new ContentValues();
        values.put("user_is_login", 0);
        database = helper.getWritableDb();
        database.update("users", values, null, null);
    }

    /**
     * Looks up one account by master uid and returns the first match, or null when no row matches;
     * fields are read the same way as in getLoggedInUser.
     */
    public UserAccount getUserByMasterUid(String masterUid) {
        UserAccount account = null;

        database = helper.getReadableDatabase();

        Cursor cursor = database.query("users", null, "user_master_uid=?", new String[]{masterUid}, null, null, null, null);
        if (cursor != null) {

            if (cursor.moveToFirst()) {
                account = new UserAccount(
                        cursor.getString(cursor.getColumnIndexOrThrow("user_token")),
                        cursor.getString(cursor.getColumnIndexOrThrow("user_master_uid")),
                        cursor.getString(cursor.getColumnIndexOrThrow("user_name")),
                        cursor.getString(cursor.getColumnIndexOrThrow("user_type")),
                        cursor.getString(cursor.getColumnIndexOrThrow("user_attendance_type")),
                        cursor.getString(cursor.getColumnIndexOrThrow("user_school_id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("user_school_code")),
                        cursor.getString(cursor.getColumnIndexOrThrow("user_school_name")),
                        cursor.getString(cursor.getColumnIndexOrThrow("user_school_logo_url")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("user_school_logo_enable")) == 1,
                        cursor.getString(cursor.getColumnIndexOrThrow("user_access_rights")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("show_remove_ads_option")) == 1
                );
            }
            cursor.close();
            helper.close();
        }
        return account;
    }

    /**
     * Returns accounts whose user_type is exactly "faculty" or "staff"; the comparison is
     * case-sensitive, and an empty list comes back when none match.
     */
    public List<UserAccount> getFacultyAndStaffUsers() {
        List<UserAccount> users = new ArrayList<>();
        database = helper.getReadableDatabase();
        Cursor cursor = database.query("users", null, "user_type=? OR user_type=?", new String[]{"faculty", "staff"}, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    UserAccount account = new UserAccount(
                            cursor.getString(cursor.getColumnIndexOrThrow("user_token")),
                            cursor.getString(cursor.getColumnIndexOrThrow("user_master_uid")),
                            cursor.getString(cursor.getColumnIndexOrThrow("user_name")),
                            cursor.getString(cursor.getColumnIndexOrThrow("user_type")),
                            cursor.getString(cursor.getColumnIndexOrThrow("user_attendance_type")),
                            cursor.getString(cursor.getColumnIndexOrThrow("user_school_id")),
                            cursor.getString(cursor.getColumnIndexOrThrow("user_school_code")),
                            cursor.getString(cursor.getColumnIndexOrThrow("user_school_name")),
                            cursor.getString(cursor.getColumnIndexOrThrow("user_school_logo_url")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("user_school_logo_enable")) == 1,
                            cursor.getString(cursor.getColumnIndexOrThrow("user_access_rights")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("show_remove_ads_option")) == 1
                    );
                    users.add(account);
                } while (cursor.moveToNext());
            }
            cursor.close();
            helper.close();
        }
        return users;
    }

    /**
     * Returns every stored account, logged in or not, in the order the query yields them.
     */
    public List<UserAccount> getAllUsers() {
        List<UserAccount> users = new ArrayList<>();
        database = helper.getReadableDatabase();
        Cursor cursor = database.query("users", null, null, null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    UserAccount account = new UserAccount(
                            cursor.getString(cursor.getColumnIndexOrThrow("user_token")),
                            cursor.getString(cursor.getColumnIndexOrThrow("user_master_uid")),
                            cursor.getString(cursor.getColumnIndexOrThrow("user_name")),
                            cursor.getString(cursor.getColumnIndexOrThrow("user_type")),
                            cursor.getString(cursor.getColumnIndexOrThrow("user_attendance_type")),
                            cursor.getString(cursor.getColumnIndexOrThrow("user_school_id")),
                            cursor.getString(cursor.getColumnIndexOrThrow("user_school_code")),
                            cursor.getString(cursor.getColumnIndexOrThrow("user_school_name")),
                            cursor.getString(cursor.getColumnIndexOrThrow("user_school_logo_url")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("user_school_logo_enable")) == 1,
                            cursor.getString(cursor.getColumnIndexOrThrow("user_access_rights")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("show_remove_ads_option")) == 1
                    );
                    users.add(account);
                } while (cursor.moveToNext());
            }
            cursor.close();
            helper.close();
        }
        return users;
    }

    /**
     * Deletes the account with this master uid, then flags the first remaining row as logged in
     * and returns its master uid. Returns null when the table is empty after the delete, so the
     * caller can tell that no account is left.
     */
    public String deleteUserByMasterUid(String masterUid) {
        database = helper.getWritableDb();
        String uid = null;
        database.delete("users", "user_master_uid=?", new String[]{masterUid});
        Cursor cursor = database.query("users", null, null, null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                uid = cursor.getString(cursor.getColumnIndexOrThrow("user_master_uid"));
            }
            cursor.close();
        }
        if (uid != null) {
            ContentValues values = new ContentValues();
            values.put("user_is_login", "1");
            database.update("users", values, "user_master_uid=?", new String[]{uid});
        }
        helper.close();
        return uid;
    }

    /**
     * Removes the rows for this token without choosing a new logged-in account.
     */
    public void deleteUserByToken(String token) {
        database = helper.getWritableDb();
        database.delete("users", "user_token=?", new String[]{token});
        helper.close();
    }

    /**
     * Lists accounts whose login flag is 0, which excludes the flagged current account. Only name,
     * school name and master uid come from the row; the first and third UserInfo arguments are
     * fixed at -1 and 0.
     */
    public List<UserInfo> getSavedAccounts() {
        List<UserInfo> users = new ArrayList<>();
        database = helper.getReadableDatabase();
        Cursor cursor = database.query("users", null, "user_is_login=?", new String[]{"0"}, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    users.add(new UserInfo(
                            -1,
                            cursor.getString(cursor.getColumnIndexOrThrow("user_name")),
                            0,
                            cursor.getString(cursor.getColumnIndexOrThrow("user_school_name")),
                            cursor.getString(cursor.getColumnIndexOrThrow("user_master_uid"))
                    ));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        helper.close();
        return users;
    }

    /**
     * Sets the access-rights text on the rows with this master uid; updateAccessRightsByToken does
     * the same keyed by token.
     */
    public void updateAccessRightsByMasterUid(String masterUid, String accessRights) {
        ContentValues values = new ContentValues();
        values.put("user_access_rights", accessRights);

        database = helper.getWritableDb();
        database.update("users", values, "user_master_uid = ?", new String[]{masterUid});
        helper.close();
    }

    /**
     * Walks every child of the parent and keeps the one from the last row visited; returns null
     * when the parent has no children.
     */
    public Child getChild(String id) {

        database = helper.getReadableDatabase();

        Cursor cursor = database.query("children", childrenColumns, "parent_userid = ?", new String[]{String.valueOf(id)}, null, null, null);
        Child item = null;

        if (cursor.moveToFirst()) {
            do {
                item = new Child(
                        cursor.getString(cursor.getColumnIndex("children_userid")),
                        cursor.getString(cursor.getColumnIndex("children_name")),
                        cursor.getString(cursor.getColumnIndex("children_username"))
                );
            } while (cursor.moveToNext());
        }

        int len = cursor.getCount();
        cursor.close();
        helper.close();
        if (len == 0) return null;
        return item;
    }

    /**
     * Returns all children of the parent in query order; the list is empty when there are none.
     */
    public ArrayList<Child> getChildren(String parent_userid) {

        ArrayList<Child> childList = new ArrayList<>();
        database = helper.getReadableDatabase();

        Cursor cursor = database.query("children", childrenColumns, "parent_userid = ?", new String[]{String.valueOf(parent_userid)}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                Child item = new Child(
                        cursor.getString(cursor.getColumnIndex("children_userid")),
                        cursor.getString(cursor.getColumnIndex("children_name")),
                        cursor.getString(cursor.getColumnIndex("children_username"))
                );
                childList.add(item);

            } while (cursor.moveToNext());
        }
        cursor.close();
        helper.close();
        return childList;
    }

    /**
     * Sets the read value by notification id alone, so every user's row with that id changes.
     */
    public void updateNotificationRead(String notifId, String isRead) {
        ContentValues values = new ContentValues();
        values.put("notication_read", isRead);

        database = helper.getWritableDb();
        database.update("notifications", values, "notication_id = ?", new String[]{notifId});
        helper.close();
    }

    /**
     * Returns a user's notifications with the highest id first. The stored type word is
     * lower-cased and mapped back to the index that saveNotifications used, so "Exam" gives 2, and
     * any unknown word falls back to 0. Backslashes are stripped from titles on the way out.
     */
    public ArrayList<Notification> getNotifications(String user_id) {
        ArrayList<Notification> list = new ArrayList<>();
        database = helper.getReadableDatabase();

        int id;
        Cursor cursor = database.query("notifications", notificationColumns, "notication_userid = ?", new String[]{String.valueOf(user_id)}, null, null, "notication_id DESC");
        if (cursor.moveToFirst()) {
            do {
                switch (cursor.getString(cursor.getColumnIndex("notication_type")).toLowerCase()) {
                    case "announcement":
                        id = 0;
                        break;
                    case "result":
                        id = 1;
                        break;
                    case "exam":
                        id = 2;
                        break;
                    case "attendance":
                        id = 3;
                        break;
                    case "fees":
                        id = 4;
                        break;
                    case "placement":
                        id = 5;
                        break;
                    case "syllabus_planner":
                        id = 6;
                        break;
                    default:
                        id = 0;
                }

                Notification noti = new Notification(
                        0,
                        cursor.getInt(cursor.getColumnIndex("notication_id")),
                        cursor.getString(cursor.getColumnIndex("notication_name")).replaceAll("\\\\", ""),    // remove extra backslashes
                        cursor.getString(cursor.getColumnIndex("notication_date")),
                        id,
                        cursor.getString(cursor.getColumnIndex("notication_forward_id")),
                        cursor.getString(cursor.getColumnIndex("notication_read")));

                list.add(noti);
            } while (cursor.moveToNext());
        }
        cursor.close();
        helper.close();
        return list;
    }

    /**
     * Returns a user's announcements with the highest id first. The stored usertype is lower-cased
     * and mapped back to the index order used by saveAnnouncements, and unknown values map to 0.
     * Detail and attachments are not read; getAnnouncement supplies them.
     */
    public ArrayList<Announcement> getAnnouncements(String user_id) {
        ArrayList<Announcement> list = new ArrayList<>();
        database = helper.getReadableDatabase();

        int id;
        Cursor cursor = database.query("announcements", null, "announcement_userid = ?", new String[]{String.valueOf(user_id)}, null, null, "announcement_id DESC");
        if (cursor != null && cursor.moveToFirst()) {
            do {
                switch (cursor.getString(cursor.getColumnIndex("announcement_usertype")).toLowerCase()) {
                    case "admin":
                        id = 0;
                        break;
                    case "staff":
                        id = 1;
                        break;
                    case "faculty":
                        id = 2;
                        break;
                    case "system":
                        id = 3;
                        break;
                    case "birthday":
                        id = 4;
                        break;
                    case "faculty_birthday":
                        id = 5;
                        break;
                    default:
                        id = 0;
                }

                Announcement ann = new Announcement(
                        0,
                        cursor.getInt(cursor.getColumnIndex("announcement_id")),
                        cursor.getString(cursor.getColumnIndex("announcement_name")),
                        id,
                        cursor.getString(cursor.getColumnIndex("announcement_time")),
                        cursor.getString(cursor.getColumnIndex("announcement_sender")));

                list.add(ann);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        helper.close();
        return list;
    }

    /**
     * Maps each exam row of the user into a DateStatus, highest exam_id first: user id goes to
     * extra, exam id to count, name to title, standard to description and the details text to
     * datesJson.
     */
    public ArrayList<DateStatus> getExams(String id) {
        ArrayList<DateStatus> list = new ArrayList<>();
        database = helper.getReadableDatabase();

        Cursor cursor = database.query("exams", examColumns, "exam_userid = ?", new String[]{String.valueOf(id)}, null, null, "exam_id DESC");
        if (cursor.moveToFirst()) {
            do {
                DateStatus item = new DateStatus();
                item.setExtra(cursor.getString(cursor.getColumnIndex("exam_userid")));
                item.setCount(cursor.getInt(cursor.getColumnIndex("exam_id")));
                item.setTitle(cursor.getString(cursor.getColumnIndex("exam_name")));
                item.setDescription(cursor.getString(cursor.getColumnIndex("exam_standard")));
                item.setDatesJson(cursor.getString(cursor.getColumnIndex("exam_details")));

                list.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        helper.close();
        return list;
    }

    /**
     * Returns exam_name from the last row with this exam id, or an empty string when no exam
     * matches.
     */
    public String getExamName(String exam_id) {
        String name = "";
        database = helper.getReadableDatabase();

        Cursor cursor = database.query("exams", examColumns, "exam_id = ?", new String[]{String.valueOf(exam_id)}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                name = cursor.getString(cursor.getColumnIndex("exam_name"));
            } while (cursor.moveToNext());
        }

        cursor.close();
        helper.close();
        return name;
    }

    /**
     * Returns exam_details from the last row with this exam id, or an empty string when no exam
     * matches.
     */
    public String getExamDetails(String exam_id) {
        String name = "";
        database = helper.getReadableDatabase();

        Cursor cursor = database.query("exams", examColumns, "exam_id = ?", new String[]{String.valueOf(exam_id)}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                name = cursor.getString(cursor.getColumnIndex("exam_details"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        helper.close();
        return name;
    }

    /**
     * Returns a user's results with the highest result_id first; student name and date are left
     * unset on each item.
     */
    public ArrayList<ExamResult> getResults(String id) {
        ArrayList<ExamResult> list = new ArrayList<>();
        database = helper.getReadableDatabase();

        Cursor cursor = database.query("results", resultColumns, "result_userid = ?", new String[]{String.valueOf(id)}, null, null, "result_id DESC");
        if (cursor.moveToFirst()) {
            do {
                ExamResult item = new ExamResult();
                item.userId = cursor.getString(cursor.getColumnIndex("result_userid"));
                item.id = cursor.getInt(cursor.getColumnIndex("result_id"));
                item.name = cursor.getString(cursor.getColumnIndex("result_name"));
                item.detail = cursor.getString(cursor.getColumnIndex("result_detail"));
                item.stdDiv = cursor.getString(cursor.getColumnIndex("result_std_div"));

                list.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        helper.close();
        return list;
    }

    /**
     * Returns result_student_name from the last row with this result id, or an empty string when
     * none matches.
     */
    public String getResultStudentName(String id) {
        String name = "";
        database = helper.getReadableDatabase();

        Cursor cursor = database.query("results", resultColumns, "result_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                name = cursor.getString(cursor.getColumnIndex("result_student_name"));
            } while (cursor.moveToNext());
        }

        cursor.close();
        helper.close();
        return name;
    }

    /**
     * Returns result_name from the last row with this result id, or an empty string when none
     * matches.
     */
    public String getResultName(String id) {
        String name = "";
        database = helper.getReadableDatabase();

        Cursor cursor = database.query("results", resultColumns, "result_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                name = cursor.getString(cursor.getColumnIndex("result_name"));
            } while (cursor.moveToNext());
        }

        cursor.close();
        helper.close();
        return name;
    }

    /**
     * Returns result_detail from the last row with this result id, or an empty string when none
     * matches.
     */
    public String getResultDetail(String id) {
        String name = "";
        database = helper.getReadableDatabase();

        Cursor cursor = database.query("results", resultColumns, "result_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                name = cursor.getString(cursor.getColumnIndex("result_detail"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        helper.close();
        return name;
    }

    /**
     * Returns result_date from the last row with this result id, or an empty string when none
     * matches.
     */
    public String getResultDate(String id) {
        String name = "";
        database = helper.getReadableDatabase();

        Cursor cursor = database.query("results", resultColumns, "result_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                name = cursor.getString(cursor.getColumnIndex("result_date"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        helper.close();
        return name;
    }

    /**
     * Reports whether any row of table has column equal to value. Only value is bound as a
     * parameter; table and column are pasted into the SQL text, so they must be identifiers the
     * app itself supplies. LIMIT 1 lets SQLite stop at the first hit, and the finally block closes
     * the cursor and helper even when the query throws.
     */
    public boolean recordExists(String table, String column, String value) throws SQLException {

        boolean recordExists = false;

        String sql = "SELECT * FROM " + table + " WHERE " + column + " = ? LIMIT 1";
        Cursor cursor = null;

        try {
            this.database = helper.getReadableDatabase();
            cursor = this.database.rawQuery(sql, new String[]{value});
            recordExists = (cursor.moveToFirst() ? true : false);
        } finally {
            if (cursor != null)
                cursor.close();

            helper.close();
        }

        return recordExists;
    }

    // Delete Methods

    public void deleteExam(int exam_id) {
        // Removes every exam row with this id, for all users.
        database = helper.getWritableDb();
        database.delete("exams", "exam_id = '" + exam_id + "'", null);
        helper.close();
    }

    public void deleteResult(int result_id) {
        // Removes every result row with this id, for all users.
        database = helper.getWritableDb();
        database.delete("results", "result_id = '" + result_id + "'", null);
        helper.close();
    }

    public void deleteNotification(long notId) {
        // Removes every notification row with this id, for all users.
        database = helper.getWritableDb();
        database.delete("notifications", "notication_id = '" + notId + "'", null);
        helper.close();
    }

    public void deleteAnnouncement(long annId) {
        // Removes every announcement row with this id, for all users.
        database = helper.getWritableDb();
        database.delete("announcements", "announcement_id = '" + annId + "'", null);
        helper.close();
    }


    public void deleteNotificationsByUser(String userId) {
        // Removes only the notifications stored under this user id.
        database = helper.getWritableDb();
        database.delete("notifications", "notication_userid = ?", new String[]{String.valueOf(userId)});
        helper.close();
    }

    public void deleteAnnouncementsByUser(String userId) {
        // Removes only the announcements stored under this user id.
        database = helper.getWritableDb();
        database.delete("announcements", "announcement_userid = ?", new String[]{String.valueOf(userId)});
        helper.close();
    }

    public void deleteExamsByUser(String userId) {
        // Removes only the exams stored under this user id.
        database = helper.getWritableDb();
        database.delete("exams", "exam_userid = ?", new String[]{String.valueOf(userId)});
        helper.close();
    }

    public void deleteResultsByUser(String userId) {
        // Removes only the results stored under this user id.
        database = helper.getWritableDb();
        database.delete("results", "result_userid = ?", new String[]{String.valueOf(userId)});
        helper.close();
    }

    public void deleteChildrenByParent(String parent_id) {
        // Removes every child row linked to this parent id.
        database = helper.getWritableDb();
        database.delete("children", "parent_userid = ?", new String[]{String.valueOf(parent_id)});
        helper.close();
    }

    /**
     * Sets the access-rights text on the rows with this token; the master-uid variant targets the
     * same column.
     */
    public void updateAccessRightsByToken(String token, String rights) {
        database = helper.getWritableDb();

        ContentValues values = new ContentValues();
        values.put("user_access_rights", rights);

        database.update("users", values, "user_token=?", new String[]{token});
        helper.close();
    }

    /**
     * Writes both transport columns on the children row with this child id; getPickupPoints and
     * getDriverDetail read them back.
     */
    public void updateChildTransport(String childUserId, String pickupPoints, String driverDetail) {

        ContentValues values = new ContentValues();
        values.put("children_transportation_pickup_points", pickupPoints);
        values.put("children_transportation_driver_detail", driverDetail);
        database = helper.getWritableDb();
        database.update("children", values, "children_userid = ?", new String[]{childUserId});
        helper.close();
    }

    /**
     * Returns "[]" when no child row matches; a matching row whose column was never set gives
     * whatever the cursor returns for null.
     */
    public String getPickupPoints(String childUserid) {
        database = helper.getReadableDatabase();
        String pickupPoints = "[]";
        Cursor cursor = database.query("children", new String[]{"children_transportation_pickup_points"}, "children_userid = ?", new String[]{String.valueOf(childUserid)}, null, null, null);
        if (cursor.moveToFirst()) {
            pickupPoints = cursor.getString(cursor.getColumnIndex("children_transportation_pickup_points"));
        }
        cursor.close();
        helper.close();
        return pickupPoints;
    }

    /**
     * Returns an empty string when no child row matches the child id.
     */
    public String getDriverDetail(String childUserid) {
        database = helper.getReadableDatabase();
        String driverDetail = "";
        Cursor cursor = database.query("children", new String[]{"children_transportation_driver_detail"}, "children_userid = ?", new String[]{String.valueOf(childUserid)}, null, null, null);
        if (cursor.moveToFirst()) {
            driverDetail = cursor.getString(cursor.getColumnIndex("children_transportation_driver_detail"));
        }
        cursor.close();
        helper.close();
        return driverDetail;
    }

    /**
     * Syncs a user's quiz categories and their sub-categories with a server list by mark and
     * sweep. All of the user's categories and sub-categories are first set to is_synced = 0.
     * Inside a transaction each quiz is upserted with is_synced = 1, and so is each of its
     * difficulties. Whatever is still 0 afterwards is deleted. Example: stored categories A and B,
     * server sends A and C; A is updated, C inserted, and B is deleted together with its
     * sub-categories.
     */
    public void saveQuizCategories(int userId, List<Quiz> quizzes) {

        database = helper.getWritableDb();
        database.execSQL("UPDATE quiz_category SET is_synced = 0 WHERE user_id ='" + userId + "'");       // mark for deletion
        // Sub-categories carry only category_id, so the user's sub-categories are found by joining
        // to quiz_category on user_id.
        database.execSQL("UPDATE quiz_sub_category SET is_synced = 0 WHERE _id IN (SELECT quiz_sub_category._id FROM quiz_sub_category " +
                "INNER JOIN quiz_category ON quiz_category.user_id = '" + userId + "' AND quiz_category._id = quiz_sub_category.category_id)");
        database.beginTransaction();
        long categoryId;
        Cursor cursor = null;
        ContentValues values;
        for (Quiz quiz : quizzes) {
            values = new ContentValues();
            values.put("api_id", quiz.id);
            values.put("user_id", userId);
            values.put("title", quiz.title);
            values.put("is_synced", 1);

            // update returns the number of changed rows; a positive count means the category
            // exists, so its local _id is looked up, and otherwise the insert's row id becomes
            // categoryId.
            if (database.update("quiz_category", values, "api_id=? AND user_id=?", new String[]{String.valueOf(quiz.id), String.valueOf(userId)}) > 0) {
                // One cursor variable is reused across quizzes; the previous cursor is closed
                // before the next lookup, and the last one is closed after the loop.
                if (cursor != null) cursor.close();
                cursor = database.rawQuery("SELECT _id FROM quiz_category WHERE api_id=? AND user_id=?", new String[]{String.valueOf(quiz.id), String.valueOf(userId)});
                if (cursor.moveToFirst()) categoryId = cursor.getLong(cursor.getColumnIndex("_id"));
                else categoryId = -1;
            } else categoryId = database.insert("quiz_category", null, values);

            // -1 means the insert failed or the lookup found no row; that quiz's difficulties are
            // skipped because they would have no parent id.
            if (categoryId == -1) continue;

            for (Difficulty classInfo : quiz.difficulty) {

                values = new ContentValues();
                values.put("api_id", classInfo.id);
                values.put("category_id", categoryId);
                values.put("title", classInfo.title);
                values.put("score", classInfo.score);
                values.put("is_synced", 1);

                // Upsert keyed on server id plus local category id; an existing sub-category's
                // score is replaced by the server value.
                if (database.update("quiz_sub_category", values, "api_id=? AND category_id=?", new String[]{String.valueOf(classInfo.id), String.valueOf(categoryId)}) <= 0)
                    database.insert("quiz_sub_category", null, values);
            }
        }

        if (cursor != null) cursor.close();

        database.setTransactionSuccessful();
        database.endTransaction();

        // Now, delete the marked data
        // Sub-categories are deleted first, while their parent categories still exist to join.
        database.execSQL("DELETE from quiz_sub_category WHERE _id IN (SELECT quiz_sub_category._id FROM quiz_sub_category " +
                "INNER JOIN quiz_category ON quiz_category.user_id = '" + userId + "' AND quiz_category._id = quiz_sub_category.category_id AND quiz_sub_category.is_synced = '0')");
        database.execSQL("DELETE from quiz_category WHERE is_synced = '0' AND user_id = '" + userId + "'");
        helper.close();
    }

    /**
     * Builds the quiz tree for a user: for each category, a nested query loads its sub-categories.
     * Each sub-category's reported score is its stored score plus the sum of score over its
     * questions with is_synced = -1. Example: stored score 10 with two such questions scoring 2
     * and 3 reports 15. Ids in the returned objects are server api_ids, not local _id values.
     */
    public List<Quiz> getQuizCategories(int userId) {
        List<Quiz> categories = new ArrayList<>();
        database = helper.getReadableDatabase();
        Cursor cursor = database.query("quiz_category", null, "user_id=?", new String[]{String.valueOf(userId)}, null, null, null);
        List<Difficulty> difficulties;
        if (cursor.moveToFirst()) {
            Cursor subCategoryCursor;
            do {
                subCategoryCursor = database.query("quiz_sub_category", null, "category_id=?", new String[]{String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")))}, null, null, null);
                difficulties = new ArrayList<>();

                if (subCategoryCursor.moveToFirst()) {
                    Cursor quizCursor;
                    do {
                        double localScore = 0d;
                        quizCursor = database.rawQuery("SELECT SUM(score) FROM quiz_questions WHERE sc_id=? AND is_synced=?",
                                new String[]{String.valueOf(subCategoryCursor.getInt(subCategoryCursor.getColumnIndex("_id"))), String.valueOf(-1)});

                        if (quizCursor.moveToFirst())
                            localScore = quizCursor.getDouble(0);

                        quizCursor.close();

                        difficulties.add(new Difficulty(
                                subCategoryCursor.getInt(subCategoryCursor.getColumnIndex("api_id")),
                                subCategoryCursor.getString(subCategoryCursor.getColumnIndex("title")),
                                subCategoryCursor.getDouble(subCategoryCursor.getColumnIndex("score")) + localScore
                        ));

                    } while (subCategoryCursor.moveToNext());
                }
                subCategoryCursor.close();

                categories.add(new Quiz(
                        cursor.getInt(cursor.getColumnIndex("api_id")),
                        cursor.getString(cursor.getColumnIndex("title")),
                        difficulties));
            } while (cursor.moveToNext());

            if (subCategoryCursor != null) subCategoryCursor.close();
        }

        cursor.close();
        helper.close();
        return categories;
    }

    /**
     * Upserts a sub-category's questions inside one transaction, keyed on api_id plus sub-category
     * id. The is_synced column receives quizQuestion.attempts and score receives the penalty.
     * Penalties of questions with attempts == 1 are summed and added to the sub-category's stored
     * score after the commit. Example: attempts 1, 1, -1 with penalties 2, 3, 5 add 5 to the
     * stored score, while the third question's 5 is counted only by the -1 sums in
     * getQuizCategories and getQuizSubCategoryScore.
     */
    public void saveQuizQuestions(int subCategoryId, List<QuizQuestion> quizQuestions) {
        database = helper.getWritableDb();
        ContentValues values;
        database.beginTransaction();
        double score = 0;
        for (QuizQuestion quizQuestion : quizQuestions) {
            values = new ContentValues();
            values.put("api_id", quizQuestion.id);
            values.put("sc_id", subCategoryId);
            values.put("title", quizQuestion.question);
            values.put("options", quizQuestion.toJson());
            values.put("correct_option", quizQuestion.correctOption);
            values.put("time_limit", quizQuestion.timeLimit);
            values.put("score", quizQuestion.penalty);
            values.put("total_score", quizQuestion.marks);
            values.put("is_synced", quizQuestion.attempts);

            if (quizQuestion.attempts == 1) score += quizQuestion.penalty;      // if is_synced = SYNCED i.e 1
            // update returns 0 when no row has this api_id under this sub-category, and only then
            // is the question inserted.
            if (database.update("quiz_questions", values, "api_id=? AND sc_id=?", new String[]{String.valueOf(quizQuestion.id), String.valueOf(subCategoryId)}) == 0)
                database.insert("quiz_questions", null, values);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        // The sum is formatted into the SQL as a double, such as "5.0", and added to the current
        // score rather than replacing it.
        database.execSQL("UPDATE quiz_sub_category SET score = score + " + score + " WHERE _id =?", new String[]{String.valueOf(subCategoryId)});
        helper.close();
    }

    /**
     * Returns the sub-category's questions whose is_synced equals the given value; for example, -1
     * selects the same rows the score sums count.
     */
    public List<QuizQuestion> getQuizQuestions(int subCategoryId, int isSynced) {

        List<QuizQuestion> questions = new ArrayList<>();
        database = helper.getReadableDatabase();

        Cursor cursor = database.query("quiz_questions", null, "sc_id=? AND is_synced=?",
                new String[]{String.valueOf(subCategoryId), String.valueOf(isSynced)}, null, null, null);

        if (cursor.moveToFirst()) {
            do {

                questions.add(new QuizQuestion(
                        cursor.getInt(cursor.getColumnIndex("api_id")),
                        cursor.getString(cursor.getColumnIndex("title")),
                        cursor.getString(cursor.getColumnIndex("options")),
                        cursor.getInt(cursor.getColumnIndex("correct_option")),
                        cursor.getInt(cursor.getColumnIndex("time_limit")),
                        cursor.getDouble(cursor.getColumnIndex("score")),
                        cursor.getDouble(cursor.getColumnIndex("total_score")),
                        cursor.getInt(cursor.getColumnIndex("is_synced")))
                );
            } while (cursor.moveToNext());
        }

        cursor.close();
        helper.close();
        return questions;
    }

    /**
     * Computes the same score getQuizCategories shows for one sub-category: penalties of its
     * is_synced = -1 questions plus the stored score. A missing sub-category contributes nothing
     * to the sum.
     */
    public double getQuizSubCategoryScore(int subCategoryId) {
        database = helper.getReadableDatabase();
        Cursor cursor = database.rawQuery    // get penalties score
                ("SELECT SUM(score) FROM quiz_questions WHERE sc_id=? AND is_synced=?", new String[]{String.valueOf(subCategoryId), String.valueOf(-1)});

        double score = 0;
        if (cursor.moveToFirst())
            score = cursor.getDouble(0);

        cursor.close();

        cursor = database.rawQuery("SELECT score FROM quiz_sub_category WHERE _id=?", new String[]{String.valueOf(subCategoryId)});
        if (cursor.moveToFirst())
            score += cursor.getDouble(0);

        cursor.close();
        helper.close();
        return score;
    }

    /**
     * Maps a server category id and user to the local _id, returning 0 when no row matches.
     */
    public int getQuizCategoryId(int apiId, int userId) {
        database = helper.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT _id FROM quiz_category WHERE api_id=? AND user_id=?", new String[]{String.valueOf(apiId), String.valueOf(userId)});
        int catId = 0;
        if (cursor.moveToFirst()) catId = cursor.getInt(0);
        cursor.close();
        helper.close();
        return catId;
    }

    /**
     * Maps a local category id and server sub-category id to the local sub-category _id, returning
     * 0 when no row matches.
     */
    public int getQuizSubCategoryId(int categoryId, int apiId) {
        database = helper.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT _id FROM quiz_sub_category WHERE category_id=? AND api_id=?", new String[]{String.valueOf(categoryId), String.valueOf(apiId)});
        int scId = 0;
        if (cursor.moveToFirst()) scId = cursor.getInt(0);
        cursor.close();
        helper.close();
        return scId;
    }

    /**
     * Deletes questions by server id in every sub-category that holds one.
     */
    public void deleteQuizQuestion(int questionId) {
        database = helper.getWritableDb();
        database.delete("quiz_questions", "api_id=?", new String[]{String.valueOf(questionId)});
        helper.close();
    }
}
