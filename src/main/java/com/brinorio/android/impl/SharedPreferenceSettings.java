/*
 * Stores settings in the app-private SharedPreferences file "embark-settings". get reads the raw
 * stored object and callers cast it. set chooses the editor type from the value's class and
 * commits immediately, which is why save does nothing. The GCM id is tied to the version code that
 * registered it, so after an app update getGcmId returns null and forces re-registration. unenroll
 * clears the development and GCM keys before the base class runs.
 */
package com.brinorio.android.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.brinorio.Settings;
import com.brinorio.UUID;
import com.brinorio.android.DeviceData;

public class SharedPreferenceSettings extends Settings {
    
    private Context context;
    
    public SharedPreferenceSettings(Context context) {
        this.context = context;
    }
    
    public SharedPreferences getPreferences() {
        return context.getSharedPreferences("embark-settings", Context.MODE_PRIVATE);
    }
    
    @Override
    protected Object get(String key) {
        // Reading through getAll returns the object as stored, and null for a missing key.
        return getPreferences().getAll().get(key);
    }
    

    public void setUseSignUps(boolean useSignUps) {
		set("use_sign_ups", useSignUps);
	}
    
    public boolean getUseSignUps() {
		Object result = get("use_sign_ups");
    	// A missing value counts as false.
    	return result == null ? false : ((Boolean) result).booleanValue();
	}

    @Override
    public UUID getEnrollmentId() {
        return UUID.from((String) get("user_id"));
    }
    
    @Override
    public UUID getUserId() {
        return UUID.from((String) get("user_obj_id"));
    }

    
    @Override
    protected void set(String key, Object value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        // Every Number is stored as a long, so an int version code comes back as a Long;
        // getGcmAppVersion therefore reads a Number. A UUID is stored as its string form. Values
        // of any other type, or null, write nothing, though the commit still runs.
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Number) {
            editor.putLong(key, ((Number) value).longValue());
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, ((Boolean) value).booleanValue());
        } else if (value instanceof UUID) {
            editor.putString(key, value.toString());
        }
        editor.commit();
    }
    
    public boolean isDevelopmentMode() {
        return getPreferences().getBoolean("development_mode", false);
    }
    
    public void setDevelopmentMode(boolean mode) {
        set("development_mode", mode);
    }
    
    public String getDevelopmentServer() {
        // A stored server is returned only while development mode is on.
        if (!isDevelopmentMode()) {
            return null;
        }
        return getPreferences().getString("development_server", null);
    }
    
    public void setDevelopmentServer(String server) {
        set("development_server", server);
    }
    
    
    public void setDevelopmentToken(String token) {
        set("development_token", token);
    }
    
    public String getGcmId() {
        String id = (String) get("gcm_id");
        if (id == null) {
            return null;
        }
        // An id is reported only if it was stored under the running version code. For example, an
        // id saved at version 12 reads as null once the app is at version 13.
        if (isCurrentGcmAppVersion()) {
            return id;
        } else {
            return null;
        }
    }

    public void setGcmId(String id) {
        set("gcm_id", id);
        set("gcm_app_version", DeviceData.getApplicationVersionCode(context));
        save();
    }
    
    public int getGcmAppVersion() {
        Number version = (Number) get("gcm_app_version");
        // A missing version reads as 0.
        if (version == null) {
            return 0;
        }
        return version.intValue();
    }

    public  boolean isCurrentGcmAppVersion() {
        return getGcmAppVersion() == DeviceData.getApplicationVersionCode(context);
    }
    
    @Override
    protected void remove(String key) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove(key);
        editor.commit();
    }
    
    @Override
    public void save() {
        // Already automatically committed during setters.
    }
    
    @Override
    public void unenroll() {
        // Only development and GCM keys are removed here, and each remove commits on its own.
        remove("development_token");
        remove("development_server");
        remove("development_mode");
        remove("gcm_app_version");
        remove("gcm_id");
        super.unenroll();
    }
}
