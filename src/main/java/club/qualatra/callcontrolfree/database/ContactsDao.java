/*
 * Reads and writes the Contacts table from CallTimerOpenHelper and looks up names and numbers in
 * the system contacts provider. The constructor opens the database for writing, and close() closes
 * it. getContacts groups the table rows by contactId, takes the display name from the provider,
 * and takes the numbers from the table. Number checks match the exact string in
 * contactPhoneNumberUnFormat.
 */
package club.qualatra.callcontrolfree.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import club.qualatra.callcontrolfree.model.ContactRecord;

import java.util.ArrayList;

public class ContactsDao {
    public SQLiteDatabase database;
    /**
     * Kept for the content resolver calls in getDisplayName and getPhoneNumbers.
     */
    Context context;

    public ContactsDao(Context context) {
        this.context = context;
        CallTimerOpenHelper databaseHelper = new CallTimerOpenHelper(context);
        // The helper creates the tables, or upgrades them, here the first time the file is opened.
        this.database = databaseHelper.getWritableDatabase();
    }

    public void insertContact(ContentValues values) {
        database.insert("Contacts", null, values);
    }



    /**
     * Only "included" and "excluded" are handled. Any other string leaves the cursor null, so an
     * empty list is returned.
     */
    public ArrayList<ContactRecord> getContacts(String request) {
        ArrayList<ContactRecord> records = new ArrayList<>();
        Cursor cursor = null;
        switch (request) {
            case "included":
                // Grouping by contactId returns one row per contact, even when that contact has
                // several number rows.
                cursor = database.query("Contacts", new String[]{"contactId"}, "contactIncluded=?", new String[]{"1"}, "contactId", null, null);
                break;
            case "excluded":
                cursor = database.query("Contacts", new String[]{"contactId"}, "contactExcluded=?", new String[]{"1"}, "contactId", null, null);
                break;

        }
        if (cursor != null && cursor.moveToFirst())
            do {
                String stringId = cursor.getString(cursor.getColumnIndex("contactId"));

                ContactRecord contactRecord = new ContactRecord();
                contactRecord.setContactId(stringId);
                contactRecord.setName(getDisplayName(stringId));
                // The id came from this table, so at least one stored number exists and
                // setPhoneNumbers gets a non-empty list.
                contactRecord.setPhoneNumbers(getStoredPhoneNumbers(stringId));

                records.add(contactRecord);
            } while(cursor.moveToNext());
        if (cursor != null) {
            cursor.close();
        }
        return records;
    }

    /**
     * Returns the provider's DISPLAY_NAME for the id, or null when the contact is not found or the
     * cursor is null.
     */
    public String getDisplayName(String contactId) {
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
        Cursor cursor  = context.getContentResolver().query(uri,
                new String[] { ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            String displayName = cursor.getString(0);
            cursor.close();
            return displayName;
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * Reads the current numbers from the contacts provider rather than from the app's table. It
     * returns an empty list when there are none.
     */
    public ArrayList<String> getPhoneNumbers(String contactId) {
        ArrayList<String> contactPhoneNumbers = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();
        Cursor pCur = cr.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{contactId}, null);
        if (pCur != null) {
            while (pCur.moveToNext()) {
                String phoneNo = pCur.getString(
                        pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                contactPhoneNumbers.add(phoneNo);
            }
            pCur.close();
        }
        return contactPhoneNumbers;
    }

    /**
     * Returns every stored number row for the id, in the order the query returns them.
     */
    public ArrayList<String> getStoredPhoneNumbers(String contactId) {
        ArrayList<String> contactPhoneNumbers = new ArrayList<>();
        Cursor cursor =  database.query("Contacts",new String[]{"contactId","contactPhoneNumber"} , "contactId=?",
                new String[]{contactId}, null, null, null);
        while (cursor.moveToNext()) {
            String phoneNo=cursor.getString(cursor.getColumnIndex("contactPhoneNumber"));
            contactPhoneNumbers.add(phoneNo);
        }
        cursor.close();
        return contactPhoneNumbers;
    }

    public void deleteContact(String contactId)
    {
        // All rows with this contactId are removed, which means every stored number of that
        // contact.
        database.delete("Contacts", "contactId=?", new String[]{contactId});
    }

    public boolean containsNumber(String phoneNumber) {
        // Matching is exact on the unformatted column, so callers must pass numbers in the same
        // unformatted form that was stored.
        Cursor results = database.query("Contacts", new String[]{"contactPhoneNumber"}, "contactPhoneNumberUnFormat=?", new String[]{phoneNumber}, null, null, null);
        boolean matchFound = results.getCount() > 0;
        results.close();
        return matchFound;
    }

    public boolean isNumberExcluded(String number) {
        // True only when the number's row also has contactExcluded set to 1.
        Cursor cursor = database.query("Contacts", new String[]{"contactPhoneNumber"}, "contactPhoneNumberUnFormat=? AND contactExcluded=?", new String[]{number, "1"}, null, null, null);
        boolean found = cursor.getCount() > 0;
        cursor.close();
        return found;
    }

    public void close() {
        database.close();
    }
}
