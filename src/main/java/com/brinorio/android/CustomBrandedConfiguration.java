/*
 * Wraps one app's branding configuration JSON and answers questions about it: which environments
 * are listed and selected, whether the sign-up and password-reset buttons show, and which logo to
 * load into an ImageView. Lookups go through the static helpers or getJSONArrayAttribute, which
 * log any JSONException and fall back to null or false. A missing field therefore yields a default
 * instead of an exception.
 */
package com.brinorio.android;

import android.content.Context;
import android.widget.ImageView;

import com.brinorio.log.Logger;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomBrandedConfiguration {
    public static final Logger log = Logger.get("CustomBrandedConfiguration");
    private final String ENVIRONMENT_KEYWORD = "configuration";
    private final String LOGO_KEYWORD = "logo_file_name";
    private final String SELECTED_KEYWORD = "selected";
    private final String DISABLE_SIGN_UP_BUTTON_KEYWORD = "disable_sign_up";
    private final String DISABLE_PASSWORD_RESET_BUTTON = "disable_password_reset";
    /**
     * Null when the text given to the string constructor fails to parse; each accessor then
     * returns its fallback.
     */
    JSONObject appConfig;

    public CustomBrandedConfiguration(String appString){
        try{
            this.appConfig = new JSONObject(appString);
        } catch (JSONException e) {
            log.error(e);
        }
    }

    public CustomBrandedConfiguration(JSONObject app){
        this.appConfig = app;
    }

    /**
     * True for any id outside the com.brinorio.branding prefix: "com.brinorio.branding.demo" gives
     * false and "org.example.app" gives true.
     */
    public static boolean isDefaultBundleId(String value){
        return !value.startsWith("com.brinorio.branding");
    }

    public static String getStringAttributeFromObject(String attr, JSONObject obj){
        String result = null;
        if (obj != null) {
            try {
                result = obj.getString(attr);
            } catch (JSONException e) {
                log.error(e);
            }
        }
        return result;
    }

    /**
     * A missing field gives false, so showSignUpButton and showPasswordResetButton default to
     * true.
     */
    public static boolean getBooleanAttributeFromObject(String attr, JSONObject obj){
        boolean value = false;
        if (obj != null) {
            try {
                value = obj.getBoolean(attr);
            } catch (JSONException e) {
                log.error(e);
            }
        }
        return value;
    }

    public JSONArray getJSONArrayAttribute(String name){
        JSONArray jsonArray;
        try{
            jsonArray = this.appConfig == null ? null : this.appConfig.getJSONArray(name);
        }catch (JSONException e){
            log.error(e);
            jsonArray = null;
        }
        return jsonArray;
    }

    public String getAppJSON(){
        return this.appConfig == null ? null : this.appConfig.toString();
    }

    public int getEnvironmentSize(){
        JSONArray environments = getJSONArrayAttribute(ENVIRONMENT_KEYWORD);
        return environments == null ? 0 : environments.length();
    }

    public JSONObject getFirstSelectedEnvironment(){
        return getSelectedEnvironmentByIndex(0);
    }

    /**
     * The position-th entry among those whose "selected" is true, as the environment spinners list
     * them; null past the end.
     */
    public JSONObject getSelectedEnvironmentByIndex(int position){
        // Thanks to the short-circuit &&, only selected entries decrement position. With selected
        // flags [false, true, true] and position 1, index 1 drops position to 0, and index 2 then
        // matches and is returned.
        for (int i = 0; i < getEnvironmentSize(); i++) {
            if (getBooleanAttributeFromObject(SELECTED_KEYWORD, getEnvironmentByIndex(i)) && position-- == 0) {
                return getEnvironmentByIndex(i);
            }
        }
        return null;
    }

    /**
     * An index past the end of the array logs the JSONException and returns null.
     */
    public JSONObject getEnvironmentByIndex(int i){
        JSONArray environments = getJSONArrayAttribute(ENVIRONMENT_KEYWORD);
        JSONObject jsonObject;
        try{
            jsonObject = environments.getJSONObject(i);
        }catch (JSONException e){
            log.error(e);
            jsonObject = null;
        }
        return jsonObject;
    }

    public String getStringAttribute(String name){
        return getStringAttributeFromObject(name, appConfig);
    }

    public boolean getBooleanAttribute(String name){
        return getBooleanAttributeFromObject(name, appConfig);
    }

    public boolean showSignUpButton(){
        return !getBooleanAttribute(DISABLE_SIGN_UP_BUTTON_KEYWORD);
    }

    public boolean showPasswordResetButton(){
        return !getBooleanAttribute(DISABLE_PASSWORD_RESET_BUTTON);
    }

    /**
     * Only the field's presence is checked; nothing is loaded.
     */
    public boolean hasLogo(){
        String name = getStringAttribute(LOGO_KEYWORD);
        return name != null;
    }

    public void getLogo(ImageView v, Context context){
        String logoFileName = getStringAttribute(LOGO_KEYWORD);
        if (logoFileName != null) {
            // Picasso loads logoFileName as a path or URI asynchronously into v; with no logo
            // configured, v is left unchanged.
            Picasso.with(context).load(logoFileName).into(v);
        }
    }

    /**
     * Always reports through c: onError at once when no logo is configured, otherwise Picasso's
     * own success or error call.
     */
    public void getLogoWithCallback(ImageView v, Context context, Callback c){
        String logoFileName = getStringAttribute(LOGO_KEYWORD);
        log.info(logoFileName);
        if (logoFileName == null) {
            // Nothing to load, so the image loader would never answer.
            c.onError();
            return;
        }
        Picasso.with(context).load(logoFileName).into(v, c);
    }
}
