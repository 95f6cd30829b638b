/*
 * Creates and versions the SQLite database "CallTimerDB". It has a Contacts table, with one row
 * per stored phone number plus include and exclude flags, and a Prefixes table that holds one
 * prefix string per row. Upgrades keep existing rows, and downgrades leave the data untouched.
 */
package club.qualatra.callcontrolfree.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CallTimerOpenHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes onUpgrade run once for each existing install that has an older
     * version.
     */
    public static final int DATABASE_VERSION=2;
    public static final String DATABASE_NAME = "CallTimerDB";

    public CallTimerOpenHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // A contact with several numbers gets several rows that share one contactId, and the flags
        // are stored as NUMERIC 1 or 0.
        String table_query = "CREATE TABLE Contacts (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "contactId  TEXT," +
                "contactPhoneNumber  TEXT," +
                "contactPhoneNumberUnFormat TEXT," +
                "contactIncluded NUMERIC," +
                "contactExcluded NUMERIC)";
        db.execSQL(table_query);
        String prefix_table_query = "CREATE TABLE Prefixes (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "Prefix TEXT)";
        db.execSQL(prefix_table_query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Every row is marked included, whatever the old version was, and no table or column is
        // changed.
        ContentValues values = new ContentValues();
        values.put("contactIncluded", "1");
        db.update("Contacts", values, null, null);
    }

    /**
     * The empty override replaces SQLiteOpenHelper's default downgrade, which throws, so an older
     * build can open a newer file.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
