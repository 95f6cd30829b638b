/*
 * Holds one contact for display: its id, its name, and its numbers as a comma-joined string plus a
 * primary number. ContactsDao fills it from the database and the contacts provider.
 */
package club.qualatra.callcontrolfree.model;

import java.util.ArrayList;

public class ContactRecord {
    private String contactId;
    private String name;
    private String primaryPhoneNumber;
    private String phoneNumbers;

    public void setName(String s) {
        this.name = s;
    }

    public String getName() {
        return name;
    }

    // The first number becomes the primary one; all numbers are joined with ", "
    public void setPhoneNumbers(ArrayList<String> phoneList) {
        // An empty list throws IndexOutOfBoundsException. For example, ["111", "222"] gives
        // primary "111" and phoneNumbers "111, 222".
        String numbers = phoneList.get(0);
        primaryPhoneNumber = numbers;
        for (int i = 1; i < phoneList.size(); i++)
            numbers = numbers + ", " + phoneList.get(i);
        phoneNumbers = numbers;
    }

    public String getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setContactId(String s) {
        this.contactId = s;
    }

    public String getContactId() {
        return contactId;
    }

    public String getPrimaryPhoneNumber() {
        return primaryPhoneNumber;
    }
}
