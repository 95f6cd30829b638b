/*
 * Shows the stored contacts of one type, given by the "contactType" extra, in a list; lets the
 * user pick a device contact and choose which of its numbers to store; and offers call or delete
 * for each listed entry. onActivityResult reads the picked contact and fills the shared fields
 * phoneNumbers, phoneItems, selectedItems and selectedCount, then calls showDialog. onCreateDialog
 * builds the picker dialog from those fields, so they must be filled before showDialog runs. The
 * dialog's add button replaces the contact's stored rows with the checked numbers and reloads the
 * list through loadContacts, which onResume also calls. The DAO is recreated in onResume if its
 * database is closed, and it is closed in onDestroy.
 */
package club.qualatra.callcontrolfree.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import club.qualatra.callcontrolfree.R;
import club.qualatra.callcontrolfree.model.ContactRecord;
import club.qualatra.callcontrolfree.adapters.ContactAdapter;
import club.qualatra.callcontrolfree.database.ContactsDao;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class ManageContacts extends AppCompatActivity {
    private ContactsDao database;
    /**
     * Selects which stored list getContacts returns. When adding, it decides the flag column:
     * "included" sets contactIncluded, and any other value sets contactExcluded. It stays null
     * when the Intent has no extras.
     */
    private String contactType;
    private ContactAdapter contactsAdapter;
    private ArrayList<ContactRecord> contacts;
    private ListView contactsList;
    /**
     * Request code for the contact picker; onActivityResult handles only results that carry it.
     */
    private int pickRequestCode = 1;
    /**
     * Passed to showDialog and removeDialog; its value 1 matches the only case in onCreateDialog.
     */
    private int dialogId = 1;
    /**
     * Number of currently checked numbers in the pick dialog. It starts at the number count
     * because every item begins checked, and each toggle moves it by one. The add button stores
     * nothing while it is zero.
     */
    private int selectedCount;
    /**
     * phoneItems and selectedItems are parallel to phoneNumbers: the labels and check states
     * handed to setMultiChoiceItems. The toggle listener writes selectedItems, and the add button
     * reads it.
     */
    private String[] phoneItems;
    private boolean[] selectedItems;
    /**
     * Id of the most recently picked contact; it is used for the dialog title and for the rows
     * deleted and inserted on add.
     */
    private String contactId;
    private ArrayList<String> phoneNumbers;
    Toolbar toolbar;
    SharedPreferences preferences;
    private SystemBarTintManager tintManager;
    private int color;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts);
        database = new ContactsDao(getApplicationContext());
        Button addButton = (Button) findViewById(R.id.btnAddContact);
        contactsList = (ListView) findViewById(R.id.listContacts);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            contactType = extras.getString("contactType");
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The saved "Current Color" value, falling back to the green resource, tints both the
        // status bar and the action bar background.
        color = preferences.getInt("Current Color", getResources().getColor(R.color.green));
        tintManager.setTintColor(color);
        ColorDrawable colorDrawable
                = new ColorDrawable(color);
        ColorDrawable transparentDrawable =
                new ColorDrawable(getResources().
                        getColor(android.R.color.transparent));
        LayerDrawable ld = new LayerDrawable(new Drawable[]{colorDrawable, transparentDrawable});

        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(ld);
        }
        // Whether this layout contains contacts_l decides which ad path runs below.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contacts_l);
        if (addButton != null) {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the system contact picker; its result arrives in onActivityResult
                    // under pickRequestCode.
                    startActivityForResult(new Intent(Intent.ACTION_PICK,
                                    ContactsContract.Contacts.CONTENT_URI),
                            pickRequestCode);
                }
            });
        }
        AdView adView = (AdView) findViewById(R.id.adView);
        // With contacts_l present, the ad view declared in the layout is loaded. Otherwise that
        // view is hidden and a new one is built in code, then centred at the bottom of
        // contacts_ad_container.
        if (layout != null) {
            AdRequest adRequest = new AdRequest.Builder()
                    .a(true)
                    .build();

            if (adView != null) {
                adView.loadAd(adRequest);
            }

        } else {
            if (adView != null)
                adView.setVisibility(View.GONE);
            RelativeLayout container = (RelativeLayout) findViewById(R.id.contacts_ad_container);

            AdView newAdView = new AdView(this);
            newAdView.setAdSize(AdSize.e);
            newAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            if (container != null)
                container.addView(newAdView);

            // After addView into the RelativeLayout, the view carries RelativeLayout params, so
            // the cast and the rules added to them apply.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) newAdView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

            newAdView.setLayoutParams(layoutParams);
            AdRequest adRequest = new AdRequest.Builder().a(true).build();
            newAdView.loadAd(adRequest);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recreates the DAO when its database handle has been closed, so loadContacts reads from
        // an open database.
        if (!database.database.isOpen()) {
            database = new ContactsDao(getApplicationContext());
        }
        loadContacts();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reset first, so a failed or number-less pick leaves the count at zero.
        selectedCount = 0;
        if (requestCode == pickRequestCode) {
            try {
                // loadInBackground runs the query on the calling thread here and returns its
                // cursor directly; the first row is the picked contact.
                CursorLoader cursorLoader = new CursorLoader(getApplicationContext());
                cursorLoader.setUri(data.getData());
                Cursor cursor = cursorLoader.loadInBackground();
                cursor.moveToFirst();
                contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                String hasNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                cursor.close();
                // HAS_PHONE_NUMBER reads "1" when the contact has at least one number; otherwise
                // only a toast is shown.
                if (hasNumber.equals("1")) {
                    phoneNumbers = database.getPhoneNumbers(contactId);
                    phoneItems = new String[phoneNumbers.size()];
                    selectedItems = new boolean
                            [phoneNumbers.size()];

                    // Every item starts checked, so the count equals the list size. For example, 3
                    // numbers give selectedCount 3 and all three boxes ticked.
                    selectedCount = phoneNumbers.size();
                    for (int i = 0; i < phoneNumbers.size(); i++) {
                        phoneItems[i] = phoneNumbers.get(i);
                        selectedItems[i] = true;
                    }
                    // drop a dialog left over from a cancelled pick so it is rebuilt for this contact
                    removeDialog(dialogId);
                    showDialog(dialogId);
                } else {
                    Toast.makeText(getApplicationContext(),
                            getApplicationContext().getString(R.string.strNoPhones),
                            Toast.LENGTH_LONG)
                            .show();
                }
            } catch (Exception e) {
                // Any exception while reading the picked contact lands here, with a toast and no
                // dialog.
                Toast.makeText(getApplicationContext(),
                        "No contacts was selected",
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Re-queries the stored contacts for contactType and installs a fresh adapter and click
     * listener each time it is called.
     */
    private void loadContacts() {
        contacts = database.getContacts(contactType);
        contactsAdapter = new ContactAdapter(getApplicationContext(), contacts);
        contactsList.setAdapter(contactsAdapter);
        contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ManageContacts.this);
                // The row's id, name and primary number are read when the row is clicked and
                // captured for the action listener.
                final String contactId = contacts.get(position).getContactId();
                final String name = contacts.get(position).getName();
                final String phoneNumber = contacts.get(position).getPrimaryPhoneNumber();

                builder.setTitle(name);
                // The order of these two labels sets the index the listener receives: 0 is call, 1
                // is delete.
                builder.setItems(new String[]{getApplicationContext().getString(R.string.strContactActionCall), getApplicationContext().getString(R.string.strContactActionDelete)},
                        new ContactActionListener(phoneNumber, contactId));
                builder.show();
            }

            // Holds the clicked row's number and id so the chosen action applies to that row.
            class ContactActionListener implements DialogInterface.OnClickListener {
                private final String phoneNumber;
                private final String contactId;

                ContactActionListener(String phoneNumber, String contactId) {
                    this.phoneNumber = phoneNumber;
                    this.contactId = contactId;
                }

                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            callNumber(phoneNumber);
                            break;
                        case 1:
                            // Deletes by contact id, then reloads so the removed row disappears
                            // from the list.
                            database.deleteContact(contactId);
                            loadContacts();
                            break;
                    }
                }
            }

        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any id other than 1 gets no dialog, and null is returned.
        Dialog dialog = null;
        switch (id) {
            case 1:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(database.getDisplayName(contactId))
                        .setPositiveButton(getApplicationContext().getString(R.string.strAddButton),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        String addedMessage = getApplicationContext().getString(R.string.strContactAddedToast);
                                        String errorMessage = getApplicationContext().getString(R.string.strContactErrorToast);

                                        // Example: a contact with 3 numbers where the user unticks
                                        // one leaves selectedCount at 2. The old rows for
                                        // contactId are deleted and 2 new rows are inserted, one
                                        // for each ticked index.
                                        if (selectedCount > 0) {
                                            // Deleting the contact's existing rows first means
                                            // adding the same contact again replaces its numbers
                                            // instead of duplicating them.
                                            database.deleteContact(contactId);
                                            for (int i = 0; i < phoneNumbers.size(); i++) {
                                                if (selectedItems[i]) {
                                                    ContentValues values = new ContentValues();
                                                    values.put("contactId", contactId);
                                                    values.put("contactPhoneNumber",
                                                            phoneNumbers.get(i));
                                                    // The unformatted copy keeps digits only; for
                                                    // instance "+1 (555) 010-2030" becomes
                                                    // "15550102030".
                                                    values.put("contactPhoneNumberUnFormat",
                                                            phoneNumbers.get(i)
                                                                    .replaceAll("\\D", ""));
                                                    if (contactType.equals("included"))
                                                        values.put("contactIncluded", "1");
                                                    else
                                                        values.put("contactExcluded", "1");
                                                    database.insertContact(values);
                                                }
                                            }
                                            Toast.makeText(getApplicationContext(),
                                                    addedMessage,
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                            loadContacts();
                                        } else {
                                            Toast.makeText(getApplicationContext(),
                                                    errorMessage,
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                        // Discards the cached dialog so the next showDialog
                                        // rebuilds it with the next contact's title and items.
                                        removeDialog(dialogId);
                                    }
                                })
                        .setNegativeButton(getApplicationContext().getString(R.string.strCancelButton),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        removeDialog(dialogId);
                                    }
                                })
                        .setMultiChoiceItems(phoneItems, selectedItems,
                                new DialogInterface.OnMultiChoiceClickListener() {
                                    // whichButton is the index of the toggled item, so it lines up
                                    // with selectedItems and phoneNumbers.
                                    public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
                                        if (isChecked) {
                                            selectedItems[whichButton] = true;
                                            selectedCount++;
                                        } else {
                                            selectedItems[whichButton] = false;
                                            selectedCount--;
                                        }
                                    }
                                }
                        )
                        .create();
                break;
        }
        return dialog;
    }

    private void callNumber(String phoneNumber) {
        // From API 23, CALL_PHONE must be granted at run time; without it the method returns
        // without calling. Below that level, the install-time permission is relied on.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (checkSelfPermission("android.permission.CALL_PHONE")
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        Intent callIntent = new Intent(Intent.ACTION_CALL);

        callIntent.setData(Uri.parse("tel:" + phoneNumber));
        // The call is started with FLAG_ACTIVITY_NEW_TASK, so it opens in its own task.
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(callIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the DAO's database handle only if it is still open.
        if (database.database.isOpen()) {
            database.database.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem item = menu.findItem(R.id.menu_share);
        ShareActionProvider provider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String shareText = getApplicationContext().getString(R.string.shareText);
        // The shared text is the shareText string followed by a store listing address built from
        // this app's package name.
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText + "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());

        // For sharing content from the main menu
        if (provider != null) {
            provider.setShareIntent(sendIntent);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // The super call runs, but false is returned regardless, so the item is reported as not
        // handled here.
        return false;
    }

}
