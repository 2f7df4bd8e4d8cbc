/*
 * Checks the local store behind SchoolDataAccess on Robolectric's application context: saving and
 * switching between several accounts, children kept per parent id, and exams and quiz categories
 * kept offline. Each test works only through the store's public methods and reads back what it
 * wrote. Later assertions depend on who is logged in after the earlier steps, so the order of
 * calls inside a test matters.
 */
package com.brirotro.edu.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.brirotro.edu.beans.Child;
import com.brirotro.edu.beans.DateStatus;
import com.brirotro.edu.beans.Difficulty;
import com.brirotro.edu.beans.Quiz;
import com.brirotro.edu.beans.UserAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SchoolDataAccessTest {

    /**
     * JUnit builds a new test instance for every test method, so each test gets its own
     * SchoolDataAccess object.
     */
    private final SchoolDataAccess dataAccess = new SchoolDataAccess(RuntimeEnvironment.getApplication());

    /**
     * Only the token, master uid and type vary, and the display name is derived from the uid:
     * account("t1", "m1", "parent") is named "Name m1".
     */
    private static UserAccount account(String token, String masterUid, String type) {
        return new UserAccount(token, masterUid, "Name " + masterUid, type, "daily", "1", "SCH", "School",
                "", true, "{}", false);
    }

    @Test
    public void keepsSeveralAccountsAndSwitchesBetweenThem() {
        assertTrue(dataAccess.saveUser(account("t1", "m1", "parent")));
        assertTrue(dataAccess.saveUser(account("t2", "m2", "faculty")));

        // The most recently saved new account, t2, is the one logged in.
        UserAccount loggedIn = dataAccess.getLoggedInUser();
        assertEquals("t2", loggedIn.token);
        assertTrue(loggedIn.isTeacher());
        assertEquals(2, dataAccess.getAllUsers().size());
        // Saved accounts come back in saving order, and userId carries the master uid given to the
        // helper.
        assertEquals("m1", dataAccess.getSavedAccounts().get(0).userId);

        // Saving a known token again only logs that row in.
        assertFalse(dataAccess.saveUser(account("t1", "m1", "parent")));
        assertEquals("t1", dataAccess.getLoggedInUser().token);

        dataAccess.loginByMasterUid("m2");
        assertEquals("m2", dataAccess.getLoggedInUser().masterUid);

        // Deleting the logged-in row leaves nobody logged in until loginLastUser picks the
        // remaining row, the parent t1.
        dataAccess.deleteUserByToken("t2");
        assertNull(dataAccess.getLoggedInUser());
        assertEquals(1, dataAccess.getAllUsers().size());
        dataAccess.loginLastUser();
        assertTrue(dataAccess.getLoggedInUser().isParent());
    }

    @Test
    public void storesChildrenForTheirParent() {
        dataAccess.insertChild("m1", "c1", "Asha", "asha01");
        dataAccess.insertChild("m1", "c2", "Ravi", "ravi01");
        dataAccess.insertChild("m9", "c3", "Other", "other01");

        // Only m1's two children come back, in insertion order; c3 belongs to m9.
        List<Child> children = dataAccess.getChildren("m1");
        assertEquals(2, children.size());
        assertEquals("c1", children.get(0).id);
        assertEquals("Ravi", children.get(1).name);
        assertTrue(dataAccess.recordExists("children", "children_userid", "c2"));
        // For a parent with several children, getChild returns the last one inserted, c2.
        assertEquals("c2", dataAccess.getChild("m1").id);
        assertNull(dataAccess.getChild("nobody"));
    }

    @Test
    public void keepsExamsAndQuizCategoriesOffline() {
        dataAccess.insertExam("m1", 7, "Term 1", "[5-A]", "[]");
        ArrayList<DateStatus> exams = dataAccess.getExams("m1");
        assertEquals(1, exams.size());
        assertEquals("Term 1", exams.get(0).getTitle());
        // The number passed to insertExam comes back as the exam's count.
        assertEquals(7, exams.get(0).getCount());

        Quiz maths = new Quiz(11, "Maths", Arrays.asList(new Difficulty(1, "Easy", 2.5), new Difficulty(2, "Hard", 0)));
        dataAccess.saveQuizCategories(3, Arrays.asList(maths, new Quiz(12, "Science", new ArrayList<Difficulty>())));
        // A second sync without Science drops it and keeps Maths with its levels.
        dataAccess.saveQuizCategories(3, Arrays.asList(maths));

        List<Quiz> categories = dataAccess.getQuizCategories(3);
        assertEquals(1, categories.size());
        assertEquals("Maths", categories.get(0).title);
        assertEquals(2, categories.get(0).difficulty.size());
        // The first difficulty keeps its fractional score of 2.5 across both saves.
        assertEquals(2.5, categories.get(0).difficulty.get(0).score, 0.001);
    }
}
