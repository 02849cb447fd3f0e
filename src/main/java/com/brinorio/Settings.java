package com.brinorio;

import com.brinorio.data.Database;
import com.brinorio.data.Item;
import com.brinorio.data.UndefinedTypeException;

/**
 * The device's enrolment and its other settings, kept by a platform store (get, set, remove).
 * The enrolment id is kept under "user_id" and the id of the user's object under "user_obj_id".
 */
public abstract class Settings {
    protected abstract Object get(String key);

    protected abstract void set(String key, Object value);

    protected abstract void remove(String key);

    public abstract void save();

    public abstract UUID getEnrollmentId();

    public abstract UUID getUserId();

    /**
     * Stores what an enrolment gives: the server's base URL (ending in "/"), the enrolment id and
     * key that authenticate the device, and the user and account it belongs to.
     */
    public void enroll(String baseUrl, UUID enrollmentId, long enrollmentKey, UUID userId, String userName,
                       String accountId, String accountLabel) {
        set("base_url", baseUrl);
        set("user_id", enrollmentId);
        set("enrollment_key", enrollmentKey);
        set("user_obj_id", userId);
        set("user_name", userName);
        set("account_id", accountId);
        set("account_label", accountLabel);
        remove("first_sync_complete");
        save();
    }

    public boolean isEnrolled() {
        return getEnrollmentId() != null && getBaseURL() != null;
    }

    public String getBaseURL() {
        return (String) get("base_url");
    }

    public long getEnrollmentKey() {
        Number key = (Number) get("enrollment_key");
        return key == null ? 0 : key.longValue();
    }

    public String getUserName(String defaultName) {
        String name = (String) get("user_name");
        return name == null ? defaultName : name;
    }

    public String getAccountId() {
        return (String) get("account_id");
    }

    public String getAccountLabel() {
        return (String) get("account_label");
    }

    public String getApplicationName() {
        return (String) get("application_name");
    }

    public void setApplicationName(String name) {
        set("application_name", name);
    }

    public void setApplicationLabel(String label) {
        set("application_label", label);
    }

    public boolean isFirstSync() {
        return !Boolean.TRUE.equals(get("first_sync_complete"));
    }

    public void completeFirstSync() {
        set("first_sync_complete", true);
        save();
    }

    /**
     * The object of type "user" that the device is enrolled for, or null when the app's model has
     * no such type or the object is not there yet.
     */
    public Item getUserObject(Database db) {
        UUID userId = getUserId();
        if (userId == null) {
            return null;
        }
        try {
            return db.get("user", userId);
        } catch (UndefinedTypeException e) {
            return null;
        }
    }

    public void unenroll() {
        for (String key : new String[] { "base_url", "user_id", "enrollment_key", "user_obj_id", "user_name",
                "account_id", "account_label", "application_name", "application_label", "first_sync_complete" }) {
            remove(key);
        }
        save();
    }
}
