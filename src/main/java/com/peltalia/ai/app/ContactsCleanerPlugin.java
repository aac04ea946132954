/*
 * Exposes a WRITE_CONTACTS plugin that checks and requests that permission and creates local raw
 * contacts from name/phone pairs, returning their raw contact ids. It also deletes contacts by
 * those ids, by phone number or by display-name prefix. Deleting by id goes through
 * deleteByContactIdSet, which escalates from a batch delete, to per-id deletes, to
 * forceDeleteRemaining, and uses countRemainingByIds both to decide whether to escalate and to
 * compute the reported count. deleteByPhones and verifyRemaining share collectContactIdsByPhones
 * and normalizePhone, so a verify after a phone delete looks for exactly the contacts the delete
 * targeted.
 */
package com.peltalia.ai.app;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.provider.ContactsContract;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

import org.json.JSONObject;

@CapacitorPlugin(
    name = "ContactsCleaner",
    permissions = {
        @Permission(
            alias = "contactsWrite",
            strings = { Manifest.permission.WRITE_CONTACTS }
        )
    }
)
public class ContactsCleanerPlugin extends Plugin {

    @PluginMethod
    public void checkWritePermission(PluginCall call) {
        JSObject result = new JSObject();
        // Reports the current state of the alias without showing any prompt.
        result.put("status", getPermissionState("contactsWrite").toString());
        call.resolve(result);
    }

    @PluginMethod
    public void requestWritePermission(PluginCall call) {
        // When already granted, it resolves at once; otherwise the framework shows the prompt and
        // later calls writePermissionResult, found by that method name.
        if (getPermissionState("contactsWrite") == PermissionState.GRANTED) {
            JSObject result = new JSObject();
            result.put("status", PermissionState.GRANTED.toString());
            call.resolve(result);
        } else {
            requestPermissionForAlias("contactsWrite", call, "writePermissionResult");
        }
    }

    @PermissionCallback
    private void writePermissionResult(PluginCall call) {
        // The state is read again after the prompt, so a denial resolves with the denied state
        // instead of rejecting.
        if (call == null) return;
        JSObject result = new JSObject();
        result.put("status", getPermissionState("contactsWrite").toString());
        call.resolve(result);
    }

    /**
     * 将一组联系人写入设备联系人库（account_type/account_name 置空，即默认本地账号）。
     *
     * 入参：{ contacts: [{ name: string, phone: string }, ...] }
     * 返回：{ ids: string[] } —— 新建的 RawContact _id，失败项为空串
     */
    @PluginMethod
    public void createContacts(PluginCall call) {
        try {
            // Creation is refused before any insert when the write permission is not granted,
            // using a fixed code string the JS side can compare.
            if (getPermissionState("contactsWrite") != PermissionState.GRANTED) {
                call.reject("CONTACTS_WRITE_NOT_GRANTED");
                return;
            }

            JSArray contacts = call.getArray("contacts");
            if (contacts == null) {
                call.reject("Parameter `contacts` not provided.");
                return;
            }

            ContentResolver resolver = getContext().getContentResolver();
            JSArray createdIds = new JSArray();

            // Items are inserted one at a time in input order, so ids[i] belongs to contacts[i]; a
            // failed insert stores "" at that index and keeps the indexes aligned. A non-object
            // item throws and rejects the whole call, while inserts already applied for earlier
            // items stay in place.
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject item = contacts.getJSONObject(i);
                // Missing keys become "", which skips the organization and phone rows in
                // insertContact.
                String name = item.optString("name", "");
                String phone = item.optString("phone", "");

                String newId = insertContact(resolver, name, phone);
                createdIds.put(newId != null ? newId : "");
            }

            JSObject result = new JSObject();
            result.put("ids", createdIds);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("写入联系人失败: " + e.getMessage());
        }
    }

    // 返回新建的 RawContact _id（失败返回 null）
    private String insertContact(ContentResolver resolver, String name, String phone) {
        try {
            // All rows for one contact go into a single applyBatch. Each data row uses a back
            // reference to result 0, so RAW_CONTACT_ID is filled with the id of the raw contact
            // inserted first. The name row is written even when the name is empty.
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();

            // 1. 创建 RawContact（account_type/name 置空 → 默认本地账号，非 SIM）
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());

            // 2. 插入姓名数据
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                .build());

            // 3. 以同一姓名写入公司名称（organization）
            if (!name.isEmpty()) {
                // The organization row repeats the name as the company and is left out for an
                // empty name.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, name)
                    .build());
            }

            // 4. 插入电话数据（类型：工作）
            if (!phone.isEmpty()) {
                // The phone is stored exactly as given, without normalizePhone, and typed as work.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                        .build());
            }

            // results[i] lines up with ops[i], so results[0] is the RawContacts insert, whose URI
            // ends in the new _id.
            android.content.ContentProviderResult[] results = resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            // 第一条为 RawContact insert，返回 RawContact URI；取其末段 _id
            if (results.length > 0 && results[0].uri != null) {
                // For example, a URI ending in raw_contacts/42 yields "42".
                return results[0].uri.getLastPathSegment();
            }
        } catch (Exception ignore) {
        }
        // Reached when the batch throws or returns no URI; createContacts turns this null into "".
        return null;
    }

    /**
     * 按 contact_id（或 RawContact _id）批量删除联系人（对应新建时返回的 ids）。
     * 入参：{ contactIds: string[] }  返回 { deleted: number }
     */
    @PluginMethod
    public void deleteByContactIds(PluginCall call) {
        try {
            JSArray ids = call.getArray("contactIds");
            if (ids == null) {
                call.reject("Parameter `contactIds` not provided.");
                return;
            }
            // The set drops null and empty entries and collapses duplicates. Because idSelection
            // matches either contact_id or _id, the raw ids from createContacts work here as well
            // as contact ids.
            java.util.Set<String> idSet = new java.util.HashSet<>();
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.getString(i);
                if (id != null && !id.isEmpty()) idSet.add(id);
            }
            ContentResolver resolver = getContext().getContentResolver();
            int deleted = deleteByContactIdSet(resolver, idSet);
            JSObject ret = new JSObject();
            ret.put("deleted", deleted);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("删除联系人失败: " + e.getMessage());
        }
    }

    /**
     * 按手机号批量删除联系人。
     * 入参：{ phones: string[] }  返回 { deleted: number }
     */
    @PluginMethod
    public void deleteByPhones(PluginCall call) {
        try {
            JSArray phones = call.getArray("phones");
            if (phones == null) {
                call.reject("Parameter `phones` not provided.");
                return;
            }
            ContentResolver resolver = getContext().getContentResolver();
            // Matching contact ids are gathered first, then removed through the same escalating
            // delete used for id lists.
            java.util.Set<String> hitIds = collectContactIdsByPhones(resolver, phones);
            int deleted = deleteByContactIdSet(resolver, hitIds);
            JSObject ret = new JSObject();
            ret.put("deleted", deleted);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("按手机号删除联系人失败: " + e.getMessage());
        }
    }

    /**
     * 删除后复核：按手机号再查通讯录，返回仍残留的联系人数（contact_id）。
     * 入参：{ phones: string[] }  返回 { remaining: number }  remaining==0 即删除已生效
     */
    @PluginMethod
    public void verifyRemaining(PluginCall call) {
        try {
            JSArray phones = call.getArray("phones");
            if (phones == null) {
                call.reject("Parameter `phones` not provided.");
                return;
            }
            ContentResolver resolver = getContext().getContentResolver();
            java.util.Set<String> hitIds = collectContactIdsByPhones(resolver, phones);
            JSObject ret = new JSObject();
            // Counts the distinct contact ids that still hold a matching number; 0 means no match
            // is left.
            ret.put("remaining", hitIds.size());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("验证残留联系人失败: " + e.getMessage());
        }
    }

    /**
     * 按“姓名前缀”批量删除联系人。
     *
     * 入参：{ prefix: string }  返回 { deleted: number }
     * 安全护栏：prefix 为空/纯空白直接拒绝，防误清全量联系人。
     */
    @PluginMethod
    public void deleteByNamePrefix(PluginCall call) {
        try {
            String prefix = call.getString("prefix");
            // A blank prefix is rejected because it would become the pattern "%", which matches
            // every name; the prefix is trimmed before use.
            if (prefix == null || prefix.trim().isEmpty()) {
                call.reject("Parameter `prefix` not provided.");
                return;
            }
            if (getPermissionState("contactsWrite") != PermissionState.GRANTED) {
                call.reject("CONTACTS_WRITE_NOT_GRANTED");
                return;
            }
            // 转义后再拼 % 通配
            String like = escapeLike(prefix.trim()) + "%";
            // For example, the prefix "a_b" becomes "a\_b%", so the underscore matches literally
            // and only the trailing % acts as a wildcard.
            ContentResolver resolver = getContext().getContentResolver();

            // 用子查询定位 RawContact，LIKE 走绑定参数；失败时改从 Data 表删除
            int deleted = 0;
            try {
                // Deletes raw contacts that have any data row whose display_name matches the bound
                // pattern; the subquery names the provider's data table directly.
                deleted = resolver.delete(
                    ContactsContract.RawContacts.CONTENT_URI,
                    ContactsContract.RawContacts._ID
                        + " IN (SELECT " + ContactsContract.Data.RAW_CONTACT_ID
                        + " FROM data WHERE " + ContactsContract.Data.DISPLAY_NAME
                        + " LIKE ? ESCAPE '\\')",
                    new String[] { like }
                );
            } catch (Exception e) {
                // Runs only when the first delete throws and removes Data rows of the matching raw
                // contacts instead, so deleted then counts data rows rather than raw contacts.
                deleted = resolver.delete(
                    ContactsContract.Data.CONTENT_URI,
                    ContactsContract.Data.RAW_CONTACT_ID
                        + " IN (SELECT " + ContactsContract.Data.RAW_CONTACT_ID
                        + " FROM data WHERE " + ContactsContract.Data.DISPLAY_NAME
                        + " LIKE ? ESCAPE '\\')",
                    new String[] { like }
                );
            }

            JSObject ret = new JSObject();
            ret.put("deleted", deleted);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("按前缀删除联系人失败: " + e.getMessage());
        }
    }

    // 转义 LIKE 中的转义符本身与通配符（%、_），使绑定参数按字面量匹配
    private String escapeLike(String value) {
        // The backslash is escaped first; doing it later would double the backslashes just added
        // before % and _. For example, "50%" becomes "50\%".
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * 匹配策略：
     *  ① 先收集所有规范化后的全号；
     *  ② 再扫一遍通讯录，归一化后全号或后 11 位命中（含 +86 变体）。
     */
    private java.util.Set<String> collectContactIdsByPhones(ContentResolver resolver, JSArray phones) throws Exception {
        // targets holds full normalized numbers and targetLast11 holds the last 11 digits of those
        // with at least 11 digits, for suffix matching.
        java.util.Set<String> targets = new java.util.HashSet<>();
        java.util.Set<String> targetLast11 = new java.util.HashSet<>();
        for (int i = 0; i < phones.length(); i++) {
            String t = normalizePhone(phones.getString(i));
            if (!t.isEmpty()) {
                targets.add(t);
                if (t.length() >= 11) targetLast11.add(t.substring(t.length() - 11));
            }
        }
        java.util.Set<String> contactIds = new java.util.HashSet<>();
        // With no usable target the provider is never queried.
        if (targets.isEmpty()) return contactIds;

        // Every phone row is read with no selection, and the matching is done in Java on
        // normalized numbers.
        android.database.Cursor cursor = resolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER },
            null, null, null
        );
        if (cursor != null) {
            int idIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            int numIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            while (cursor.moveToNext()) {
                String num = normalizePhone(cursor.getString(numIdx));
                if (num.isEmpty()) continue;
                // For example, the target "008618611111111" stays 15 digits because it doesn't
                // start with 86, but its last 11 digits "18611111111" match a stored "186 1111
                // 1111".
                boolean hit = targets.contains(num)
                    || (num.length() >= 11 && targetLast11.contains(num.substring(num.length() - 11)));
                // A contact with several matching numbers is added once, because contactIds is a
                // set.
                if (hit) contactIds.add(cursor.getString(idIdx));
            }
            cursor.close();
        }
        return contactIds;
    }

    /**
     * 依次批量删除、逐条删除，再复核残留；仍有残留则强删。返回实际删除的 id 数。
     */
    private int deleteByContactIdSet(ContentResolver resolver, java.util.Set<String> contactIds) {
        // An empty set returns 0 without touching the provider.
        if (contactIds.isEmpty()) return 0;

        // ① 批量删除 raw_contact（contact_id/_id 任一匹配）
        try {
            // One delete op per id; if the batch throws as a whole, the per-id loop below retries
            // each id on its own.
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            for (String idStr : contactIds) {
                ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                    .withSelection(idSelection(), new String[] { idStr, idStr })
                    .build());
            }
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception ignore) {}

        // ② 逐条直接删 RawContacts（contact_id/_id 任一匹配）
        for (String idStr : contactIds) {
            // Each delete stands alone, so one failure doesn't stop the rest.
            try {
                resolver.delete(ContactsContract.RawContacts.CONTENT_URI, idSelection(),
                    new String[] { idStr, idStr });
            } catch (Exception ignore) {}
        }

        // 复核：仍有命中则强删
        int remaining = countRemainingByIds(resolver, contactIds);
        // The forced delete runs only when the recount finds a survivor, and the count is then
        // taken again.
        if (remaining > 0) {
            forceDeleteRemaining(resolver, contactIds);
            remaining = countRemainingByIds(resolver, contactIds);
        }

        // Requested ids minus distinct contact ids still present; for example, 3 ids with 1
        // survivor gives 2. An id that matched nothing also counts toward the result.
        return contactIds.size() - remaining;
    }

    // Holds two placeholders, so the same id is bound twice.
    private String idSelection() {
        return "(" + ContactsContract.RawContacts.CONTACT_ID + " = ? OR "
            + ContactsContract.RawContacts._ID + " = ?)";
    }

    // For n = 2 this gives "(contact_id IN (?,?) OR _id IN (?,?))", which needs 2n arguments,
    // supplied by doubleArgs.
    private String idInSelection(int n) {
        StringBuilder ph = new StringBuilder();
        for (int i = 0; i < n; i++) {
            if (ph.length() > 0) ph.append(",");
            ph.append("?");
        }
        return "(" + ContactsContract.RawContacts.CONTACT_ID + " IN (" + ph + ") OR "
            + ContactsContract.RawContacts._ID + " IN (" + ph + "))";
    }

    /**
     * 兜底强删：找出匹配的 RawContact，先删其 Data，再删 RawContacts 本身。
     */
    private void forceDeleteRemaining(ContentResolver resolver, java.util.Set<String> contactIds) {
        try {
            StringBuilder ph = new StringBuilder();
            String[] args = new String[contactIds.size()];
            int i = 0;
            for (String idStr : contactIds) {
                if (ph.length() > 0) ph.append(",");
                ph.append("?");
                args[i++] = idStr;
            }
            // 找出所有匹配的 raw_contact _id
            java.util.Set<String> rawIds = new java.util.HashSet<>();
            // Resolves the ids, read as either contact_id or _id, into raw contact _ids so the
            // deletes below can target rows directly.
            android.database.Cursor c = resolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                new String[] { ContactsContract.RawContacts._ID },
                idInSelection(contactIds.size()),
                doubleArgs(contactIds.size(), args),
                null
            );
            if (c != null) {
                while (c.moveToNext()) rawIds.add(c.getString(0));
                c.close();
            }
            // Nothing matched, so there is nothing to force.
            if (rawIds.isEmpty()) return;

            StringBuilder rawPh = new StringBuilder();
            String[] rawArgs = new String[rawIds.size()];
            int j = 0;
            for (String rid : rawIds) {
                if (rawPh.length() > 0) rawPh.append(",");
                rawPh.append("?");
                rawArgs[j++] = rid;
            }
            // 1) 先删 Data（含电话）
            try {
                // Data rows are removed before their raw contacts. Each of the three deletes
                // catches its own exception, so a failed step doesn't block the next.
                resolver.delete(ContactsContract.Data.CONTENT_URI,
                    ContactsContract.Data.RAW_CONTACT_ID + " IN (" + rawPh + ")", rawArgs);
            } catch (Exception ignore) {}
            // 2) 再删 RawContacts 本身
            try {
                resolver.delete(ContactsContract.RawContacts.CONTENT_URI,
                    ContactsContract.RawContacts._ID + " IN (" + rawPh + ")", rawArgs);
            } catch (Exception ignore) {}
            // 3) 携带 caller_is_syncadapter 参数再删一次（账号名/类型为空串）
            try {
                // The sync-adapter flag makes the provider remove the raw contact rows outright
                // rather than only mark them deleted; the account name and type are passed as
                // empty strings.
                resolver.delete(
                    ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, "")
                        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, "")
                        .build(),
                    ContactsContract.RawContacts._ID + " IN (" + rawPh + ")", rawArgs);
            } catch (Exception ignore) {}
        } catch (Exception ignore) {}
    }

    // 统计仍存在的 RawContacts 对应的不同 contact_id 数，0 即全部删除
    private int countRemainingByIds(ContentResolver resolver, java.util.Set<String> contactIds) {
        // Counts distinct contact_id values over raw contacts that match any id in either column.
        try {
            StringBuilder ph = new StringBuilder();
            String[] args = new String[contactIds.size()];
            int i = 0;
            for (String idStr : contactIds) {
                if (ph.length() > 0) ph.append(",");
                ph.append("?");
                args[i++] = idStr;
            }
            android.database.Cursor cursor = resolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                new String[] { ContactsContract.RawContacts.CONTACT_ID },
                idInSelection(contactIds.size()),
                doubleArgs(contactIds.size(), args),
                null
            );
            // A null cursor or any exception yields 0, which deleteByContactIdSet treats as
            // nothing left.
            if (cursor == null) return 0;
            java.util.Set<String> found = new java.util.HashSet<>();
            int idx = cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
            while (cursor.moveToNext()) found.add(cursor.getString(idx));
            cursor.close();
            return found.size();
        } catch (Exception ignore) {}
        return 0;
    }

    // Repeats the first n entries twice, for example [a,b] with n = 2 becomes [a,b,a,b], matching
    // the two IN lists of idInSelection; base must hold at least n entries.
    private String[] doubleArgs(int n, String[] base) {
        String[] out = new String[n * 2];
        System.arraycopy(base, 0, out, 0, n);
        System.arraycopy(base, 0, out, n, n);
        return out;
    }

    // 仅保留数字，并去掉 +86/86 前缀，使 +8618611111111 与 18611111111 可互匹配
    private String normalizePhone(String raw) {
        // Null becomes "", which callers skip as no number.
        if (raw == null) return "";
        String d = raw.replaceAll("\\D", "");
        // For example, "+86 186-1111-1111" yields the digits "8618611111111" (13 digits), and
        // keeping the last 11 gives "18611111111". A number of 11 digits or fewer that starts with
        // 86 is left as it is.
        if (d.length() > 11 && d.startsWith("86")) {
            d = d.substring(d.length() - 11);
        }
        return d;
    }
}
