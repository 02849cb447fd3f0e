/*
 * Runs views of the sample app against a SQLite store paired with an in-memory database. View
 * scripts must create, save and query objects. Buttons, list actions and links must give back flow
 * objects such as LinkFlow and HttpCall instead of acting themselves. Values set from JavaScript
 * must be converted to the Java classes their schema types expect. Each test calls start() first
 * and then opens views inside DatabaseTest.off. DevLog is one shared instance, so it is cleared
 * before its messages are read.
 */
package com.brinorio.rhino;

import static com.brinorio.data.DatabaseTest.off;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinorio.FormatString;
import com.brinorio.data.Database;
import com.brinorio.data.DatabaseSet;
import com.brinorio.data.DatabaseTest;
import com.brinorio.data.Day;
import com.brinorio.data.Item;
import com.brinorio.data.Location;
import com.brinorio.data.MemoryAdapter;
import com.brinorio.data.Query;
import com.brinorio.remote.RemoteService;
import com.brinorio.rhino.ui.ButtonItem;
import com.brinorio.rhino.ui.ListItem;
import com.brinorio.rhino.ui.TextInputItem;
import com.brinorio.rhino.ui.ViewInstance;
import com.brinorio.rhino.ui.ViewItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

/** Views of the sample app on the SQLite store, run off the main thread as the app runs them. */
@RunWith(RobolectricTestRunner.class)
public class ViewInstanceTest {
    /**
     * These fields are null until start() runs; each test sets them afresh.
     */
    Application app;
    ApplicationInstance instance;
    Database db;
    Item user;

    /** Loads the sample app on a fresh store holding the current user. */
    void start() throws Exception {
        app = Application.load(ApplicationTest.sample());
        db = DatabaseTest.sqlite(app.getSchema());
        // The DatabaseSet pairs the SQLite store with a MemoryAdapter database on the same schema;
        // the checks here query only the first, db.
        instance = new ApplicationInstance(app, new DatabaseSet(db, new Database(app.getSchema(), new MemoryAdapter())));
        // The user is saved before any view opens. open hands it to loadUser, and the main view's
        // new job expects it as assignee.
        user = db.create("user", null);
        user.set("name", "Ann");
        user.save();
    }

    /** A view of the app, initialised as JavaScriptFragment does, with its parameters. */
    ViewInstance open(String path, Object... parameters) throws Exception {
        // Parameters are assigned by position to the view's declared parameter names before any
        // scope exists. Passing more arguments than the view declares throws
        // IndexOutOfBoundsException from the list lookup.
        ViewInstance view = new ViewInstance(instance, app.getView(path));
        for (int i = 0; i < parameters.length; i++) {
            view.set(view.getView().getParameters().get(i), parameters[i]);
        }
        view.initializeBaseScope();
        view.loadUser(user);
        view.initializeViewScope();
        // init runs last, so its script sees the parameters, the base scope and the user set up
        // before it.
        view.init();
        return view;
    }

    /** Runs the script in the view's scope; an array comes back as a list. */
    static Object js(ViewInstance view, String script) {
        // Context.enter binds a Rhino context to the current thread and must be paired with exit
        // in finally, even when evaluation throws.
        Context cx = Context.enter();
        try {
            Object result = cx.evaluateString(view.getScope(), script, "test", 1, null);
            // A JavaScript array arrives as a List. Copying it into an ArrayList lets assertEquals
            // compare it element by element with Arrays.asList.
            return result instanceof List ? new ArrayList<Object>((List<?>) result) : result;
        } finally {
            Context.exit();
        }
    }

    static ViewItem item(ViewInstance view, int index) {
        // Indexes follow the item order that ApplicationTest checks for the sample's views.
        return view.getView().getContent().getItems().get(index);
    }

    @Test
    public void mainViewInitCreatesSavesAndQueriesObjects() throws Exception {
        start();
        off(() -> {
            ViewInstance main = open("main");
            assertTrue(main.isInitialized());
            assertEquals("Jobs for Acme", main.getTitle());
            assertEquals("a view's scope is no object to display", "[] Acme", FormatString.construct("[{}] {customer}").format(main));
            assertEquals("1 open of 1 jobs", main.get("message"));
            assertEquals(1, db.getAll("customer").size());
            assertEquals("Fit the pump (Acme)", ((Query) main.get("jobs")).execute().get(0).getDisplay());
            Item job = (Item) main.get("job");
            // view.job is a new, unsaved job. Its defaults are status new, priority 1, today's Day
            // as due and the saved user as assignee.
            assertFalse(job.isPersisted());
            assertEquals(Arrays.asList("new", 1, new Day(new Date()), user),
                    Arrays.asList(job.get("status"), job.get("priority"), job.get("due"), job.getBelongsTo("assignee")));

            // Opening main a second time must reuse the customer that the first init created, so
            // the count stays at 1.
            open("main");
            assertEquals("the customer is found again, not made twice", 1, db.getAll("customer").size());
            return null;
        });
    }

    @Test
    public void buttonsListActionsAndLinksRunTheirFlows() throws Exception {
        start();
        off(() -> {
            ViewInstance main = open("main");
            ((TextInputItem) item(main, 1)).setTextValue(main, "Mend the roof");
            ((TextInputItem) item(main, 2)).setTextValue(main, "5");
            Item saved = (Item) main.get("job");
            // runAction gives null when the called function returns no flow. Here the save button
            // stores the job, and the typed text 5 reaches the integer field hours as 5.
            assertNull(main.runAction(((ButtonItem) item(main, 10)).getOnPress().getFunctionCall(main)));
            assertEquals("Saved Mend the roof", main.get("message"));
            assertEquals(5, db.get("job", saved.getId()).get("hours"));
            // After reloading, the jobs query holds two jobs and view.job is a fresh object, not
            // the one just saved.
            main.reloadObjects();
            assertEquals(2, ((Query) main.get("jobs")).size());
            assertFalse(saved.equals(main.get("job")));

            ListItem.Action open = ((ListItem) item(main, 11)).getActions().get(0);
            // The action's call passes the row's job twice. The returned flow opens view job with
            // that job as its argument and names jobDone to run when that view is dismissed.
            LinkFlow flow = (LinkFlow) main.runAction(open.getOnPress().getFunctionCall(main, saved, saved));
            assertEquals(Arrays.asList("job", Collections.singletonList(saved), "jobDone", false),
                    Arrays.asList(flow.getViewPath(), flow.getArguments(), flow.getOnDismiss(), flow.isDismissLink()));
            flow = main.createLinkAction(((ButtonItem) item(main, 13)).getLink());
            assertEquals(Arrays.asList("job", Collections.singletonList(main.get("job"))), Arrays.asList(flow.getViewPath(), flow.getArguments()));

            // The log is cleared so that the child view's init message is the newest entry, which
            // getMessages(1) returns.
            DevLog.getInstance().clear();
            ViewInstance child = open("job", saved);
            assertEquals("Job: Mend the roof", child.getTitle());
            assertEquals("INFO: Opened Mend the roof for Acme", DevLog.getInstance().getMessages(1).get(0).toString());
            // The child's button returns a dismiss link after saving status done; the parent then
            // runs the stored onDismiss function by name.
            LinkFlow dismiss = (LinkFlow) child.runAction(((ButtonItem) item(child, 3)).getOnPress().getFunctionCall(child));
            assertTrue(dismiss.isDismissLink());
            assertEquals("done", db.get("job", saved.getId()).get("status"));
            main.runAction(new FunctionCall(flow.getOnDismiss()));
            assertEquals("Job done", main.get("message"));

            // sendOrder returns an HttpCall describing the request instead of sending it; the
            // payload bytes are read back as UTF-8 text.
            HttpCall call = (HttpCall) main.runAction(new FunctionCall("sendOrder"));
            assertEquals(Arrays.asList("post", "orders", "{\"job\":null,\"hours\":null}", "application/json"),
                    Arrays.asList(call.getMethod(), call.getPath(), new String(call.getPayload(), "UTF-8"), call.getHeaders().get("Content-Type")));
            // Running the callback with a 201 response and a JSON body sets view.message from the
            // body's message field.
            main.runAction(call.getCallback(new RemoteService.HttpCallResponse(201, "{\"message\": \"Placed\"}".getBytes("UTF-8"),
                    Collections.singletonMap("Content-Type", "application/json"))));
            assertEquals("Placed", main.get("message"));
            assertEquals("https://example.com/help", ((ExternalUriAdapter.ExternalUriAction) main.runAction(new FunctionCall("openHelp"))).getUri());
            // A name that is no function in the scope gives null rather than throwing.
            assertNull("no such function", main.runAction(new FunctionCall("resume2")));
            main.runAction(new FunctionCall("located", new Location(1.5, 2.5)));
            assertEquals("Site at 1.5, 2.5", main.get("message"));

            List<Object> heard = new ArrayList<Object>();
            // Watchers are told on nextTick, not at set. The tick before the set adds nothing, the
            // one after it delivers x, and a third tick with no change adds nothing, so x is heard
            // once.
            main.watch("message", heard::add);
            main.nextTick();
            main.set("message", "x");
            main.nextTick();
            main.nextTick();
            assertEquals(Arrays.asList("x"), heard);
            return null;
        });
    }

    @Test
    public void scriptValuesTakeTheClassesTheirTypesCheck() throws Exception {
        start();
        off(() -> {
            ViewInstance main = open("main");
            // The assignments convert as follows. 'a' + 1 becomes the string a1. 2.0 in the
            // integer field hours becomes 2, and 3 in the decimal field cost becomes 3.0. A JS
            // Date becomes a Day in due but stays a Date in started_at. The days array becomes a
            // sorted set.
            js(main, "var j = view.job; j.title = 'a' + 1; j.hours = 2.0; j.cost = 3; j.due = new Date(2024, 0, 2);"
                    + "j.started_at = new Date(0); j.days = ['tue', 'mon']; j.priority = 2; j.save()");
            Item job = (Item) main.get("job");
            assertEquals(Arrays.asList("a1", 2, 3.0, new Day("2024-01-02"), new Date(0), new TreeSet<Object>(Arrays.asList("mon", "tue")), 2),
                    Arrays.asList(job.get("title"), job.get("hours"), job.get("cost"), job.get("due"), job.get("started_at"), job.get("days"), job.get("priority")));
            // Rhino numbers are doubles, so getDate() and length come back as 2.0. The where query
            // takes the JS Date and the customer object as bound parameters and finds one job.
            assertEquals(Arrays.asList(2.0, 2.0, 1, true), js(main, "[view.job.due.getDate(), view.job.days.length,"
                    + " DB.job.where('due = ? and customer = ?', new Date(2024, 0, 2), view.customer).count(), view.job.started_at instanceof Date]"));

            // Each of these must throw EvaluatorException: a string in an integer field, an
            // unknown attribute, null for the customer relationship and an unknown view variable.
            for (String wrong : new String[] {"view.job.hours = 'x'", "view.job.nope = 1", "view.job.customer = null", "view.nope = 1"}) {
                try {
                    js(main, wrong);
                    fail(wrong);
                } catch (EvaluatorException expected) {
                }
            }
            // limit() and skip() with no argument return the same query object, toArray gives a JS
            // array, and skip(1).limit(1) counts one job.
            assertEquals(Arrays.asList(true, true, true, 1), js(main, "var q = DB.job.all();"
                    + " [q.limit() === q, q.skip() === q, Array.isArray(q.toArray()), q.skip(1).limit(1).count()]"));
            return null;
        });
    }

    @Test
    public void devLogKeepsTheLatestMessagesOldestFirst() {
        DevLog log = DevLog.getInstance();
        log.clear();
        // 201 messages go into a log that keeps 200, so m0 is dropped and m1 is the oldest kept;
        // asking for 500 returns only what is kept.
        for (int i = 0; i < 201; i++) {
            log.log(DevLog.Severity.INFO, "m" + i, null);
        }
        List<DevLog.Message> messages = log.getMessages(500);
        assertEquals(200, messages.size());
        assertEquals("INFO: m1", messages.get(0).toString());
        // error returns the message it logged, whose text adds the exception's message in
        // parentheses; it becomes the newest entry.
        assertEquals("ERROR: failed (boom)", log.error("failed", new RuntimeException("boom")).toString());
        assertSame(log.getMessages(1).get(0).getSeverity(), DevLog.Severity.ERROR);
    }
}
