/*
 * Tests ContactsDao against a real SQLite database under Robolectric. It covers grouping of stored
 * numbers by contact, lookup by the unformatted number, and upgrading a database created at schema
 * version 1. row builds the ContentValues both tests insert.
 */
package club.qualatra.callcontrolfree.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import club.qualatra.callcontrolfree.model.ContactRecord;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsDaoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * replaceAll("\\D", "") keeps only digits: "(555) 111" becomes "555111" and "+1 333" becomes
     * "1333". A null flag leaves both flag columns unset, and a non-null flag is set to "1".
     */
    private static ContentValues row(String id, String number, String flag) {
        ContentValues values = new ContentValues();
        values.put("contactId", id);
        values.put("contactPhoneNumber", number);
        values.put("contactPhoneNumberUnFormat", number.replaceAll("\\D", ""));
        if (flag != null) {
            values.put(flag, "1");
        }
        return values;
    }

    @Test
    public void listsGroupNumbersAndMatchTheUnformattedNumber() {
        ContactsDao dao = new ContactsDao(context);
        dao.insertContact(row("7", "(555) 111", "contactIncluded"));
        dao.insertContact(row("7", "555-222", "contactIncluded"));
        dao.insertContact(row("8", "+1 333", "contactExcluded"));

        // Rows sharing contactId 7 fold into one record whose numbers are joined with ", " in
        // insert order; the argument chooses the included or excluded flag.
        ArrayList<ContactRecord> included = dao.getContacts("included");
        assertEquals(1, included.size());
        assertEquals("7", included.get(0).getContactId());
        assertEquals("(555) 111, 555-222", included.get(0).getPhoneNumbers());
        ArrayList<ContactRecord> excluded = dao.getContacts("excluded");
        assertEquals(1, excluded.size());
        assertEquals("+1 333", excluded.get(0).getPhoneNumbers());

        // Lookups match only the unformatted column, so the formatted "(555) 111" and "+1 333" are
        // not found.
        assertTrue(dao.containsNumber("555111"));
        assertFalse(dao.containsNumber("(555) 111"));
        assertFalse(dao.isNumberExcluded("555111"));
        assertTrue(dao.isNumberExcluded("1333"));
        assertFalse(dao.isNumberExcluded("+1 333"));
    }

    @Test
    public void upgradeFromVersionOneMarksEveryRowIncluded() {
        // A version-1 helper on the same database name creates the old table with one unflagged
        // row and one excluded row.
        SQLiteOpenHelper old = new SQLiteOpenHelper(context, CallTimerOpenHelper.DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Contacts (id INTEGER PRIMARY KEY AUTOINCREMENT, contactId TEXT,"
                        + " contactPhoneNumber TEXT, contactPhoneNumberUnFormat TEXT,"
                        + " contactIncluded NUMERIC, contactExcluded NUMERIC)");
                db.insert("Contacts", null, row("7", "111", null));
                db.insert("Contacts", null, row("8", "222", "contactExcluded"));
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Opening runs onCreate and writes the version-1 file; closing releases it so ContactsDao
        // can open and upgrade it.
        old.getWritableDatabase();
        old.close();

        ContactsDao dao = new ContactsDao(context);
        // After the upgrade both old rows count as included, and the excluded flag on "222"
        // survives.
        assertEquals(2, dao.database.getVersion());
        assertEquals(2, dao.getContacts("included").size());
        assertTrue(dao.isNumberExcluded("222"));
    }
}
