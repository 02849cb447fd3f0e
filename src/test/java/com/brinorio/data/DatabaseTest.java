/*
 * Exercises Database on both the SQLite adapter and MemoryAdapter with one schema in which
 * customer has many jobs and each job belongs to a customer. schema() fills the job model's
 * optional index element into the XML. sqlite() wipes stored databases before opening a fresh
 * adapter. off() runs each body on another thread and returns its result or rethrows its failure.
 * The tests cover saving and relationships, filtering, sorting and paging, index use against full
 * scans, value ordering and hashing, and storing synced objects through SyncDatabaseAdapter.
 */
package com.brinorio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brinorio.Message;
import com.brinorio.UUID;
import com.brinorio.query.BoundExpression;
import com.brinorio.query.Parser;
import com.brinorio.rhino.Application;
import com.brinorio.rhino.XmlSchemaParser;
import com.brinorio.schema.Schema;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    /**
     * The single %s sits inside the job model after its display element, so schema("") declares no
     * index and schema("<index on='hours'/>") declares one on hours. The job display names the
     * belongs-to customer, so its text comes from the related item's own display.
     */
    static final String SCHEMA = "<data-model><model name='customer' label='C'><field name='name' label='N' type='text'/>"
            + "<display>{name}</display><has-many model='job' name='jobs' inverse-of='customer'/></model>"
            + "<model name='job' label='J'><field name='title' label='T' type='text'/><field name='hours' label='H' type='integer'/>"
            + "<belongs-to model='customer'/><display>{title} for {customer}</display>%s</model></data-model>";

    public static Schema schema(String index) throws Exception {
        String xml = String.format(SCHEMA, index);
        return XmlSchemaParser.loadSchema(new Application(true, true), new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    /** SQLiteAdapter refuses the main thread, so the work runs on another. */
    public static <T> T off(Callable<T> work) throws Exception {
        // get() blocks until the work finishes and rethrows its exception wrapped in
        // ExecutionException, which SyncTest unwraps to reach an HttpException.
        FutureTask<T> task = new FutureTask<T>(work);
        new Thread(task).start();
        return task.get();
    }

    /**
     * Keeps iteration order, so a query's sort, skip and limit show directly in the list; a
     * missing attribute adds null.
     */
    static List<Object> values(Iterable<Item> items, String attribute) {
        List<Object> values = new ArrayList<Object>();
        for (Item item : items) {
            values.add(item.get(attribute));
        }
        return values;
    }

    public static Database sqlite(Schema schema) {
        // Purging first gives each test empty tables, so counts such as the 5 jobs below are not
        // swollen by rows from an earlier test.
        DatabaseHelper.purgeAll(RuntimeEnvironment.getApplication());
        return new Database(schema, DatabaseFactory.BuildAdapterFactory().buildAdapter(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void objectsAreSavedRelatedReloadedAndDeleted() throws Exception {
        final Schema schema = schema("");
        // The same body runs once per adapter, so both adapters must give identical results.
        for (final Database db : Arrays.asList(sqlite(schema), new Database(schema, new MemoryAdapter()))) {
            off(new Callable<Void>() {
                public Void call() throws Exception {
                    Item customer = db.create("customer", null);
                    customer.set("name", "Ann");
                    Item job = db.create("job", null);
                    job.set("title", "Roof");
                    job.set("customer", customer);
                    // Only the job is saved, yet the next assertion shows the customer it refers
                    // to was persisted with it.
                    job.save();
                    assertTrue(customer.isPersisted());

                    Item loaded = db.get("job", job.getId());
                    assertEquals("Roof", loaded.get("title"));
                    assertEquals("Ann", loaded.getBelongsTo("customer").get("name"));
                    // The belongs-to is also readable as the plain attribute customer_id, holding
                    // the customer's UUID as a string.
                    assertEquals(customer.getId().toString(), loaded.get("customer_id"));
                    assertEquals("Roof for Ann", loaded.getDisplay());
                    Item reloadedCustomer = db.get("customer", customer.getId());
                    // The customer is read back fresh, and its has-many finds the job through
                    // inverse-of='customer'.
                    assertEquals(Collections.singletonList((Object) "Roof"), values(reloadedCustomer.getHasMany("jobs"), "title"));

                    loaded.set("hours", 3);
                    loaded.save();
                    job.set("title", "Gutter");
                    // Two Item objects share an id but not state: reload drops job's unsaved title
                    // change and picks up the hours saved through loaded.
                    job.reload();
                    assertEquals(3, job.get("hours"));
                    assertEquals("Gutter", job.get("title"));

                    loaded.delete();
                    assertNull(db.get("job", job.getId()));
                    // reloadedCustomer was fetched before the delete, yet its jobs list is now
                    // empty, so the has-many reflects the store rather than a snapshot.
                    assertEquals(0, reloadedCustomer.getHasMany("jobs").size());
                    return null;
                }
            });
        }
    }

    @Test
    public void queriesFilterSortSkipLimitAndCount() throws Exception {
        final Schema schema = schema("");
        for (final Database db : Arrays.asList(sqlite(schema), new Database(schema, new MemoryAdapter()))) {
            off(new Callable<Void>() {
                public Void call() throws Exception {
                    // Titles come out even for 4 and odd for 1, 7, 3 and 9, so exactly one job is
                    // even.
                    for (int hours : new int[] { 4, 1, 7, 3, 9 }) {
                        Item job = db.create("job", null);
                        job.set("hours", hours);
                        job.set("title", hours % 2 == 0 ? "even" : "odd");
                        job.save();
                    }
                    Query all = db.getAll("job");
                    assertEquals(5, all.size());
                    // Arguments bind to the ? marks in order, 2 to hours and "odd" to title. That
                    // selects 7, 3 and 9, since odd 1 is not above 2, and sorting on -hours orders
                    // them 9, 7, 3.
                    BoundExpression filter = new BoundExpression(Parser.parse(all.getType(), "hours > ? and title = ?"), 2, "odd");
                    Query odd = all.filter(filter).sort("-hours");
                    assertEquals(Arrays.<Object>asList(9, 7, 3), values(odd, "hours"));
                    // Skipping one of 9, 7, 3 and taking one leaves 7. all itself stays unfiltered
                    // below, so filter, sort, skip and limit each give a new query.
                    assertEquals(Arrays.<Object>asList(7), values(odd.skip(1).limit(1), "hours"));
                    assertEquals(Arrays.<Object>asList(1, 3, 4), values(all.sort("hours").limit(3), "hours"));
                    assertEquals(1, all.filter("title", "even").size());
                    return null;
                }
            });
        }
    }

    @Test
    public void queriesRunThroughAnIndexOnceItIsBuilt() throws Exception {
        final Schema schema = schema("<index on='hours'/>");
        final Database db = sqlite(schema);
        off(new Callable<Void>() {
            public Void call() throws Exception {
                // Eleven jobs: hours -1 stores null, then 0 through 9.
                for (int hours = -1; hours < 10; hours++) {
                    Item job = db.create("job", null);
                    job.set("hours", hours < 0 ? null : hours);
                    job.save();
                }
                String[] operators = { "=", "<", "<=", ">", ">=" };
                List<List<Object>> scanned = new ArrayList<List<Object>>();
                for (String operator : operators) {
                    Query query = db.getAll("job").filter(new BoundExpression(Parser.parse(db.getObjectType("job"), "hours " + operator + " ?"), 5));
                    // The schema declares an index, but before updateIndexes builds it every
                    // operator reports a full scan. Its sorted results become the reference for
                    // the indexed runs.
                    assertEquals("full scan", query.execute().getExplanation().getType());
                    scanned.add(values(query.sort("hours"), "hours"));
                }
                // hours < 5 gives 0 to 4; the job with null hours is not matched.
                assertEquals(Arrays.<Object>asList(0, 1, 2, 3, 4), scanned.get(1));

                db.getAdapter().updateIndexes(schema);
                for (int i = 0; i < operators.length; i++) {
                    Query query = db.getAll("job").filter(new BoundExpression(Parser.parse(db.getObjectType("job"), "hours " + operators[i] + " ?"), 5));
                    Explanation explanation = query.execute().getExplanation();
                    assertEquals("index", explanation.getType());
                    // Scanned equals returned, so the index range reads only matching rows with
                    // nothing filtered out afterwards.
                    assertEquals(explanation.getReturned(), explanation.getScanned());
                    assertEquals(scanned.get(i), values(query.sort("hours"), "hours"));
                }

                Item late = db.create("job", null);
                late.set("hours", 20);
                late.save();
                // The job saved after the build is still found by equality on hours.
                assertEquals(1, db.getAll("job").filter("hours", 20).size());

                // A new adapter reads the built index back; a changed definition is rebuilt by one update.
                Database again = new Database(schema, DatabaseFactory.BuildAdapterFactory().buildAdapter(RuntimeEnvironment.getApplication()));
                // A second adapter on the same storage reports a full scan for unindexed title and
                // an index for hours, which was built earlier.
                assertEquals("full scan", again.getAll("job").filter("title", null).execute().getExplanation().getType());
                assertEquals("index", again.getAll("job").filter("hours", 8).execute().getExplanation().getType());
                schema.getObjectType("job").getIndexDefinitions().put("title", Arrays.asList("title"));
                again.getAdapter().updateIndexes(schema);
                Query untitled = again.getAll("job").filter("title", null);
                // 12 is the 11 jobs from the loop plus the late one; none has a title, so equality
                // with null matches them all.
                assertEquals(12, untitled.size());
                assertEquals("index", untitled.execute().getExplanation().getType());
                return null;
            }
        });
    }

    @Test
    public void valuesSortAndHashByValue() {
        // Longs compare numerically, so 9 sorts before 10 rather than after it as text would.
        assertTrue(DataUtils.compare(9L, 10L) < 0);
        Location location = new Location(-33.9, 18.4, 10f, 5f, Float.NaN, 1700000000000L);
        // The HashSet keeps one element, so equals and hashCode work by value, even with a NaN
        // component that == would never equal.
        assertEquals(1, new HashSet<Location>(Arrays.asList(location, new Location(-33.9, 18.4, 10f, 5f, Float.NaN, 1700000000000L))).size());
    }

    @Test
    public void syncedObjectsAreStored() throws Exception {
        final Database db = sqlite(schema(""));
        off(new Callable<Void>() {
            public Void call() throws Exception {
                Item job = db.create("job", null);
                job.set("hours", 3);
                Message.Item.Builder message = Message.Item.newBuilder();
                // Serializes the unsaved job's pending attribute changes into the protobuf
                // builder, as a synced object would arrive.
                job.serializeAttributes(job.getAttributeUpdates(), message);
                SyncDatabaseAdapter adapter = (SyncDatabaseAdapter) db.getAdapter();
                // The job was never saved locally; writing the message through the adapter stores
                // it, and 42 becomes lastUpdateId.
                adapter.update("job", job.getId(), message.build(), 42, 7);
                assertEquals(3, db.get("job", job.getId()).get("hours"));
                assertEquals(42, adapter.lastUpdateId());

                // A full page of kept objects does not stop the clearing of the objects after it.
                Hashtable<UUID, String> keep = new Hashtable<UUID, String>();
                // Adds 151 objects with update ids 100 to 250 and keeps every one but the last, id
                // 250.
                for (int uid = 100; uid <= 250; uid++) {
                    UUID id = UUID.create();
                    adapter.update("job", id, message.build(), uid, 7);
                    if (uid < 250) keep.put(id, "");
                }
                // Only the unkept object in the range is cleared, so the count is 1. 204 leaves
                // 151 jobs: the id 42 job outside the range plus the 150 kept.
                assertEquals(1, adapter.clearRange(100, 251, keep));
                assertEquals(151, db.getAll("job").size());
                return null;
            }
        });
    }
}
