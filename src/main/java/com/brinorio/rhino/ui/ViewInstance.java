package com.brinorio.rhino.ui;

import com.brinorio.Evaluable;
import com.brinorio.Evaluator;
import com.brinorio.ExpressionWatcher;
import com.brinorio.TypeConversionException;
import com.brinorio.data.DatabaseSet;
import com.brinorio.data.Item;
import com.brinorio.data.Query;
import com.brinorio.log.Logger;
import com.brinorio.rhino.Application;
import com.brinorio.rhino.ApplicationInstance;
import com.brinorio.rhino.DevLog;
import com.brinorio.rhino.Environment;
import com.brinorio.rhino.Flow;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.ItemAdapter;
import com.brinorio.rhino.JourneyApiAdapter;
import com.brinorio.rhino.LinkFlow;
import com.brinorio.rhino.ObjectStoreAdapter;
import com.brinorio.rhino.StandardFunction;
import com.brinorio.rhino.StrictSealedObject;
import com.brinorio.schema.Type;
import com.brinorio.schema.Variable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

/**
 * One open view: the values of its variables and parameters, and the scope its script runs in.
 * Items bind to it as an Evaluable. Scripts see the globals journey, DB, LocalDB, view (the
 * variables), user, link (one function per view link), dismiss and console.
 */
public class ViewInstance implements Evaluable {
    private static final Logger log = Logger.get("ViewInstance");

    private ApplicationInstance applicationInstance;
    private View view;
    private Map<String, Object> values = new HashMap<String, Object>();
    private List<Watch> watches = new ArrayList<Watch>();
    private String tag;
    private boolean initialized;
    private ScriptableObject scope;

    public ViewInstance(ApplicationInstance applicationInstance, View view) {
        this.applicationInstance = applicationInstance;
        this.view = view;
        this.tag = view.getApplication().getTag();
    }

    /**
     * Enters a Context for this thread, in interpreted mode as Android needs. Callers exit it.
     */
    private static Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }

    /**
     * Builds the scope with the standard objects and the globals; the data API flags follow the
     * app's format (both on from v3.1).
     */
    public void initializeBaseScope() {
        Context cx = enter();
        try {
            scope = cx.initStandardObjects();
            Application application = view.getApplication();
            DatabaseSet stores = applicationInstance.getStores();
            scope.defineProperty("journey", new JourneyApiAdapter(scope, application.isV3_1(), application.isV3_1()), ScriptableObject.READONLY);
            scope.defineProperty("DB", new ObjectStoreAdapter(scope, stores.getMain()), ScriptableObject.READONLY);
            if (stores.getLocal() != null) {
                scope.defineProperty("LocalDB", new ObjectStoreAdapter(scope, stores.getLocal()), ScriptableObject.READONLY);
            }
            scope.defineProperty("view", new ViewAdapter(cx), ScriptableObject.READONLY);
            scope.defineProperty("user", (Object) null, 0);

            Scriptable links = cx.newObject(scope);
            for (Link link : view.getLinks()) {
                links.put(link.getName(), links, new LinkFunction(link));
            }
            scope.defineProperty("link", links, ScriptableObject.READONLY);
            scope.defineProperty("dismiss", dismiss, ScriptableObject.READONLY);

            Scriptable console = cx.newObject(scope);
            console.put("log", console, new ConsoleFunction("log", DevLog.Severity.INFO));
            console.put("warn", console, new ConsoleFunction("warn", DevLog.Severity.WARNING));
            console.put("error", console, new ConsoleFunction("error", DevLog.Severity.ERROR));
            scope.defineProperty("console", console, ScriptableObject.READONLY);
        } finally {
            Context.exit();
        }
    }

    /**
     * Runs the view's script, which defines its functions.
     */
    public void initializeViewScope() {
        Context cx = enter();
        try {
            for (Map.Entry<String, String> script : view.getScripts().entrySet()) {
                cx.evaluateString(scope, script.getValue(), script.getKey(), 1, null);
            }
        } finally {
            Context.exit();
        }
    }

    /**
     * Calls the script's init function, if any, with the view's parameters in order.
     */
    public void init() {
        List<String> parameters = view.getParameters();
        Object[] arguments = new Object[parameters.size()];
        for (int i = 0; i < arguments.length; i++) {
            arguments[i] = get(parameters.get(i));
        }
        call(new FunctionCall("init", arguments));
        setInitialized(true);
    }

    /**
     * Calls a script function; what it returns is the Flow to follow, if it is one. A function
     * the script does not define does nothing.
     */
    public Flow runAction(FunctionCall action) {
        Object result = Environment.jsToJava(null, call(action));
        return result instanceof Flow ? (Flow) result : null;
    }

    private Object call(FunctionCall action) {
        Context cx = enter();
        try {
            Object function = ScriptableObject.getProperty(scope, action.getName());
            if (!(function instanceof Function)) {
                log.debug(view + " has no function " + action.getName());
                return null;
            }
            Object[] arguments = new Object[action.getArguments().length];
            for (int i = 0; i < arguments.length; i++) {
                arguments[i] = Environment.javaToJs(scope, null, action.getArguments()[i]);
            }
            return ((Function) function).call(cx, scope, scope, arguments);
        } finally {
            Context.exit();
        }
    }

    /**
     * The flow of a view link: its argument expressions are evaluated here.
     */
    public LinkFlow createLinkAction(Link link) {
        List<Object> arguments = new ArrayList<Object>();
        for (String argument : link.getArguments()) {
            arguments.add(evaluate(argument));
        }
        return new LinkFlow(link.getViewPath(), arguments, link.getOnDismiss(), false);
    }

    /**
     * Makes the user object the script's "user"; before the base scope exists it does nothing.
     */
    public void loadUser(Item user) {
        if (scope != null) {
            ScriptableObject.putProperty(scope, "user", ItemAdapter.from(scope, user));
        }
    }

    /**
     * Saves the objects held by the view's variables (only changed or new ones are written).
     */
    public void autoSave() {
        for (Object value : values.values()) {
            if (value instanceof Item) {
                ((Item) value).save();
            }
        }
    }

    /**
     * Reads the variables' objects and queries again from their store, keeping unsaved changes.
     */
    public void reloadObjects() {
        for (Object value : values.values()) {
            if (value instanceof Item) {
                ((Item) value).reload();
            } else if (value instanceof Query) {
                ((Query) value).invalidate();
            }
        }
    }

    /**
     * Tells the watchers whose expression's value changed since they last heard.
     */
    public void nextTick() {
        for (Watch watch : watches) {
            Object value = evaluate(watch.expression);
            if (value == null ? watch.value != null : !value.equals(watch.value)) {
                watch.value = value;
                watch.watcher.changed(value);
            }
        }
    }

    public void watch(String expression, ExpressionWatcher watcher) {
        watches.add(new Watch(expression, watcher, evaluate(expression)));
    }

    public String getTitle() {
        return view.getContent().getLabel(this);
    }

    @Override
    public Object evaluate(String expression) {
        return Evaluator.evaluate(this, expression);
    }

    @Override
    public void evaluate(String expression, Object value) throws TypeConversionException {
        Evaluator.evaluate(this, expression, value);
    }

    @Override
    public Type getType() {
        return view;
    }

    @Override
    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public void set(String key, Object value) throws TypeConversionException {
        Variable variable = view.getAttribute(key);
        if (variable == null) {
            throw new TypeConversionException(key, "is not defined");
        }
        values.put(key, variable.getType().checkType(value));
    }

    @Override
    public boolean isWritable(String key) {
        return view.isWritable(key);
    }

    public ApplicationInstance getApplicationInstance() {
        return applicationInstance;
    }

    public View getView() {
        return view;
    }

    public Scriptable getScope() {
        return scope;
    }

    /**
     * The tag (version) of the app this instance was made from.
     */
    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    private static class Watch {
        private String expression;
        private ExpressionWatcher watcher;
        private Object value;

        private Watch(String expression, ExpressionWatcher watcher, Object value) {
            this.expression = expression;
            this.watcher = watcher;
            this.value = value;
        }
    }

    /**
     * The script's "view": one property per variable and parameter, converted both ways.
     */
    private class ViewAdapter extends StrictSealedObject {
        private ViewAdapter(Context cx) {
            super(ViewInstance.this.scope);
            for (final String name : view.getAllVariableNames()) {
                final Type type = view.getVariableType(name);
                Environment.defineProperty(cx, this, name, new StandardFunction(ViewInstance.this.scope) {
                    @Override
                    public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
                        return Environment.javaToJs(scope, type, ViewInstance.this.get(name));
                    }
                }, new StandardFunction(ViewInstance.this.scope) {
                    @Override
                    public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
                        try {
                            ViewInstance.this.set(name, Environment.jsToJava(type, args[0]));
                        } catch (TypeConversionException e) {
                            throw new WrappedException(e);
                        }
                        return null;
                    }
                }, false, true);
            }
            preventExtensions();
        }

        @Override
        public String getClassName() {
            return "View";
        }
    }

    /**
     * link.name(arguments...): the flow to the link's view with these arguments, converted to the
     * types of its parameters.
     */
    private class LinkFunction extends StandardFunction {
        private Link link;

        private LinkFunction(Link link) {
            super(link.getName());
            this.link = link;
        }

        @Override
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
            View target = view.getApplication().getView(link.getViewPath());
            List<String> parameters = target == null ? Collections.<String>emptyList() : target.getParameters();
            List<Object> arguments = new ArrayList<Object>();
            for (int i = 0; i < args.length; i++) {
                Type type = i < parameters.size() ? target.getVariableType(parameters.get(i)) : null;
                arguments.add(Environment.jsToJava(type, args[i]));
            }
            return Context.javaToJS(new LinkFlow(link.getViewPath(), arguments, link.getOnDismiss(), false), scope);
        }
    }

    /**
     * dismiss(): closes this view; dismiss(path) goes back to the view at that path.
     */
    private final StandardFunction dismiss = new StandardFunction("dismiss") {
        @Override
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
            String path = args.length > 0 && args[0] instanceof CharSequence ? args[0].toString() : null;
            return Context.javaToJS(new LinkFlow(path, new ArrayList<Object>(), null, true), scope);
        }
    };

    /**
     * console.log, warn and error: text for the DevLog.
     */
    private static class ConsoleFunction extends StandardFunction {
        private DevLog.Severity severity;

        private ConsoleFunction(String name, DevLog.Severity severity) {
            super(name);
            this.severity = severity;
        }

        @Override
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
            StringBuilder text = new StringBuilder();
            for (Object arg : args) {
                text.append(text.length() == 0 ? "" : " ").append(Context.toString(arg));
            }
            DevLog.getInstance().log(severity, text.toString(), null);
            return null;
        }
    }
}
