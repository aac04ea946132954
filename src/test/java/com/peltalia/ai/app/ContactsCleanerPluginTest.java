/*
 * Tests the ContactsCleaner plugin against a contacts provider installed in Robolectric, reading
 * raw contacts and data rows straight from it to see what each call wrote or deleted. The write
 * permission is granted just before each creation, except where the prompt flow or the refusal is
 * under test.
 */
package com.peltalia.ai.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import phone.contacts.ContactsProvider;

public class ContactsCleanerPluginTest extends BridgeTest {

    @Before
    public void installContactsProvider() {
        // Runs after BridgeTest's @Before, since JUnit runs the superclass's first; registering
        // under ContactsContract.AUTHORITY routes the resolver's contacts URIs to this provider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    private JSONArray create(String contacts) throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        // Grants WRITE_CONTACTS first and fails the test if creation is rejected; the ids come
        // back in the order of the given contacts.
        return call("ContactsCleaner", "createContacts", "{\"contacts\":" + contacts + "}").resolved().getJSONArray("ids");
    }

    /** Each row of the query as "column=value|column=value". */
    private List<String> rows(android.net.Uri uri, String selection, String... columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = activity.getContentResolver().query(uri, columns, selection, null, "_id")) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    // A null column is appended as the text null; for the columns _id and
                    // display_name a row reads like _id=1|display_name=A.
                    row.append(i == 0 ? "" : "|").append(columns[i]).append('=').append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private int count(String method, String options, String key) throws Exception {
        return call("ContactsCleaner", method, options).resolved().getInt(key);
    }

    @Test
    public void writePermissionIsCheckedAndRequested() throws Exception {
        assertEquals("prompt", call("ContactsCleaner", "checkWritePermission", "{}").resolved().getString("status"));
        Answer refused = call("ContactsCleaner", "requestWritePermission", "{}");
        assertEquals(Manifest.permission.WRITE_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissionRequest(false);
        assertEquals("denied", refused.resolved().getString("status"));

        Answer granted = call("ContactsCleaner", "requestWritePermission", "{}");
        answerPermissionRequest(true);
        assertEquals("granted", granted.resolved().getString("status"));
        // A third request while the permission is held resolves granted without a new prompt, so
        // the last request code stays the same.
        int lastRequest = shadowOf(activity).getLastRequestedPermission().requestCode;
        assertEquals("granted", call("ContactsCleaner", "requestWritePermission", "{}").resolved().getString("status"));
        assertEquals(lastRequest, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void createContactsWritesNameCompanyAndWorkPhone() throws Exception {
        // No permission has been granted yet, so even an empty list is rejected with this code.
        assertEquals("CONTACTS_WRITE_NOT_GRANTED",
            call("ContactsCleaner", "createContacts", "{\"contacts\":[]}").rejected());
        JSONArray ids = create("[{\"name\":\"张三\",\"phone\":\"13800000001\"},{\"name\":\"李四\"}]");
        assertEquals(2, ids.length());

        assertEquals(List.of("_id=" + ids.get(0) + "|display_name=张三", "_id=" + ids.get(1) + "|display_name=李四"),
            rows(RawContacts.CONTENT_URI, null, "_id", "display_name"));
        // The first contact gets three data rows: its name, the same name as company, and its
        // phone typed as work; data2 of the name and company rows is null.
        assertEquals(List.of(
                "mimetype=" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "|data1=张三|data2=null",
                "mimetype=" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "|data1=张三|data2=null",
                "mimetype=" + Phone.CONTENT_ITEM_TYPE + "|data1=13800000001|data2=" + Phone.TYPE_WORK),
            rows(ContactsContract.Data.CONTENT_URI, "raw_contact_id = " + ids.get(0), "mimetype", "data1", "data2"));
        // The second contact had no phone, so it gets no phone row.
        assertTrue(rows(Phone.CONTENT_URI, "raw_contact_id = " + ids.get(1), "data1").isEmpty());
        // A missing contacts key rejects rather than creating nothing.
        assertEquals("Parameter `contacts` not provided.", call("ContactsCleaner", "createContacts", "{}").rejected());
    }

    @Test
    public void deleteByPhonesMatchesPlus86AndVerifyRemainingCounts() throws Exception {
        create("[{\"name\":\"A\",\"phone\":\"18611111111\"},{\"name\":\"B\",\"phone\":\"18622222222\"}]");
        String phones = "{\"phones\":[\"+86 186-1111-1111\"]}";
        // The +86 prefix, spaces and dashes are dropped before matching, so the query matches the
        // stored 18611111111.
        assertEquals(1, count("verifyRemaining", phones, "remaining"));
        assertEquals(1, count("deleteByPhones", phones, "deleted"));
        assertEquals(0, count("verifyRemaining", phones, "remaining"));
        // Only B remains, even without filtering on the deleted flag.
        assertEquals(List.of("display_name=B"), rows(RawContacts.CONTENT_URI, null, "display_name"));
    }

    @Test
    public void deleteByContactIdsRemovesTheRawContactsOutright() throws Exception {
        JSONArray ids = create("[{\"name\":\"A\",\"phone\":\"1\"},{\"name\":\"B\"}]");
        // The empty id between the two is skipped, so three entries delete two contacts.
        String contactIds = "{\"contactIds\":[\"" + ids.get(0) + "\",\"\",\"" + ids.get(1) + "\"]}";
        assertEquals(2, count("deleteByContactIds", contactIds, "deleted"));
        assertTrue(rows(RawContacts.CONTENT_URI, null, "_id").isEmpty());
        assertTrue(rows(ContactsContract.Data.CONTENT_URI, null, "_id").isEmpty());
    }

    @Test
    public void deleteByNamePrefixTakesThePrefixLiterally() throws Exception {
        create("[{\"name\":\"Test_a\",\"phone\":\"1\"},{\"name\":\"TestXa\"},{\"name\":\"Other\"}]");
        // Only Test_a is deleted: the underscore, a one-character wildcard in SQL LIKE, is matched
        // as itself, so TestXa stays.
        assertEquals(1, count("deleteByNamePrefix", "{\"prefix\":\"Test_\"}", "deleted"));
        assertEquals(List.of("display_name=TestXa", "display_name=Other"),
            rows(RawContacts.CONTENT_URI, "deleted = 0", "display_name"));
        assertTrue(rows(Phone.CONTENT_URI, null, "data1").isEmpty());
        // A prefix of blanks only counts as not provided.
        assertEquals("Parameter `prefix` not provided.",
            call("ContactsCleaner", "deleteByNamePrefix", "{\"prefix\":\"  \"}").rejected());
    }
}
