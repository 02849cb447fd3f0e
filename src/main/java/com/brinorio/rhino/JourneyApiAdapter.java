package com.brinorio.rhino;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * The "journey" global of a view's scripts: http and openExternalUri, plus what the platform adds
 * (version, synchronize, server). Its two flags choose how the data API behaves: belongs-to
 * relationships as accessor functions, and toArray giving a native array.
 */
public class JourneyApiAdapter extends ScriptableObject {

    private boolean newRelationships;
    private boolean toArrayReturnsArray;

    public JourneyApiAdapter(Scriptable scope, boolean newRelationships, boolean toArrayReturnsArray) {
        super(scope, null);
        this.newRelationships = newRelationships;
        this.toArrayReturnsArray = toArrayReturnsArray;
        defineProperty("http", http, READONLY);
        defineProperty("openExternalUri", new ExternalUriAdapter(), READONLY);
    }

    /**
     * The journey global of the scope's top-level scope.
     */
    public static JourneyApiAdapter get(Scriptable scope) {
        return (JourneyApiAdapter) ScriptableObject.getProperty(getTopLevelScope(scope), "journey");
    }

    public boolean useNewRelationships() {
        return newRelationships;
    }

    public boolean toArrayReturnsArray() {
        return toArrayReturnsArray;
    }

    /**
     * journey.http(method, path, callback, body, headers): the HttpCall for an action to return.
     * Only method and path are required; the body is text and the headers an object.
     */
    private final BaseFunction http = new StandardFunction("http") {
        @Override
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
            String body = argument(args, 3);
            Map<String, String> headers = new LinkedHashMap<String, String>();
            if (args.length > 4 && args[4] instanceof Scriptable) {
                Scriptable object = (Scriptable) args[4];
                for (Object id : object.getIds()) {
                    headers.put(id.toString(), Context.toString(ScriptableObject.getProperty(object, id.toString())));
                }
            }
            HttpCall call = new HttpCall(argument(args, 0).toLowerCase(Locale.US), argument(args, 1),
                    body == null ? null : body.getBytes(Charset.forName("UTF-8")), headers, argument(args, 2));
            return Context.javaToJS(call, scope);
        }
    };

    /**
     * The argument as text; null when it is missing, null or undefined.
     */
    private static String argument(Object[] args, int index) {
        return index < args.length && args[index] != null && !(args[index] instanceof Undefined) ? Context.toString(args[index]) : null;
    }

    @Override
    public String getClassName() {
        return "Journey";
    }
}
