package com.brinorio.rhino;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * The script function journey.openExternalUri(uri): it gives the flow that opens the URI outside
 * the app, for an action to return.
 */
public class ExternalUriAdapter extends StandardFunction {

    public ExternalUriAdapter() {
        super("openExternalUri");
    }

    @Override
    public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
        return Context.javaToJS(new ExternalUriAction(Context.toString(args[0])), scope);
    }

    /**
     * Opens a URI (a web page, a phone number...) in another app.
     */
    public static class ExternalUriAction implements Flow {
        private String uri;

        public ExternalUriAction(String uri) {
            this.uri = uri;
        }

        public String getUri() {
            return uri;
        }

        @Override
        public String toString() {
            return uri;
        }
    }
}
