package com.brinorio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brinorio.Message;
import com.brinorio.UUID;
import com.brinorio.query.BoundExpression;
import com.brinorio.query.Parser;
import com.brinorio.remote.SyncInterface;
import com.brinorio.rhino.Application;
import com.brinorio.rhino.XmlSchemaParser;
import com.brinorio.schema.Schema;
import com.google.protobuf.MessageLite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    static final String SCHEMA = "<data-model>"
            + "<model name='customer' label='Customer'><field name='name' label='Name' type='text'/>"
            + "<display>{name}</display><has-many model='job' name='jobs' inverse-of='customer'/></model>"
            + "<model name='job' label='Job'><field name='title' label='Title' type='text'/>"
            + "<field name='hours' label='Hours' type='integer'/><field name='cost' label='Cost' type='number'/>"
            + "<field name='due' label='Due' type='date'/><field name='seen' label='Seen' type='datetime'/>"
            + "<field name='where' label='Where' type='location'/><field name='photo' label='Photo' type='photo'/>"
            + "<field name='done' label='Done' type='boolean'/>"
            + "<field name='tags' label='Tags' type='multiple-choice'><option key='a'>A</option></field>"
            + "<field name='days' label='Days' type='multiple-choice-integer'><option>Mon</option></field>"
            + "<belongs-to model='customer'/><display>{title} for {customer}</display>%s</model></data-model>";

    static Schema schema(String index) throws Exception {
        String xml = String.format(SCHEMA, index);
        return XmlSchemaParser.loadSchema(new Application(true, true), new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    /** SQLiteAdapter refuses the main thread, so the work runs on another. */
    static <T> T off(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<T>(work);
        new Thread(task).start();
        return task.get();
    }

    static List<Object> values(Iterable<Item> items, String attribute) {
        List<Object> values = new ArrayList<Object>();
        for (Item item : items) {
            values.add(item.get(attribute));
        }
        return values;
    }

    static Database sqlite(Schema schema) {
        DatabaseHelper.purgeAll(RuntimeEnvironment.getApplication());
        return new Database(schema, DatabaseFactory.BuildAdapterFactory().buildAdapter(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void objectsAreSavedRelatedReloadedAndDeleted() throws Exception {
        final Schema schema = schema("");
        assertTrue(schema.getErrors().isEmpty());
        for (final Database db : Arrays.asList(sqlite(schema), new Database(schema, new MemoryAdapter()))) {
            off(new Callable<Void>() {
                public Void call() throws Exception {
                    Item customer = db.create("customer", null);
                    customer.set("name", "Ann");
                    Item job = db.create("job", null);
                    job.set("title", "Roof");
                    job.set("customer", customer);
                    job.save();
                    assertTrue(customer.isPersisted());

                    Item loaded = db.get("job", job.getId());
                    assertEquals("Roof", loaded.get("title"));
                    assertEquals("Ann", loaded.getBelongsTo("customer").get("name"));
                    assertEquals(customer.getId().toString(), loaded.get("customer_id"));
                    assertEquals("Roof for Ann", loaded.getDisplay());
                    Item reloadedCustomer = db.get("customer", customer.getId());
                    assertEquals(Collections.singletonList((Object) "Roof"), values(reloadedCustomer.getHasMany("jobs"), "title"));

                    loaded.set("hours", 3);
                    loaded.save();
                    job.set("title", "Gutter");
                    job.reload();
                    assertEquals(3, job.get("hours"));
                    assertEquals("Gutter", job.get("title"));

                    final List<MessageLite> sent = new ArrayList<MessageLite>();
                    db.storeAndForward(new SyncInterface() {
                        public long enqueue(Message.StfMessage.Type type, MessageLite content, boolean sync) {
                            sent.add(content);
                            return 1;
                        }
                        public void fullSync() {}
                        public void incrementalSync() {}
                        public void uploadData() {}
                    });
                    Message.CRUD crud = (Message.CRUD) sent.get(0);
                    assertEquals(2, crud.getCreateCount());
                    assertEquals(1, crud.getUpdateCount());
                    assertEquals("customer", crud.getAdd(0).getName());

                    loaded.delete();
                    assertNull(db.get("job", job.getId()));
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
                    for (int hours : new int[] { 4, 1, 7, 3, 9 }) {
                        Item job = db.create("job", null);
                        job.set("hours", hours);
                        job.set("title", hours % 2 == 0 ? "even" : "odd");
                        job.save();
                    }
                    Query all = db.getAll("job");
                    assertEquals(5, all.size());
                    BoundExpression filter = new BoundExpression(Parser.parse(all.getType(), "hours > ? and title = ?"), 2, "odd");
                    Query odd = all.filter(filter).sort("-hours");
                    assertEquals(Arrays.<Object>asList(9, 7, 3), values(odd, "hours"));
                    assertEquals(Arrays.<Object>asList(7), values(odd.skip(1).limit(1), "hours"));
                    assertEquals(Arrays.<Object>asList(1, 3, 4), values(all.sort("hours").limit(3), "hours"));
                    assertEquals(1, all.filter("title", "even").size());
                    assertEquals("full scan", odd.execute().getExplanation().getType());
                    assertEquals(5, odd.execute().getExplanation().getScanned());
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
                for (int hours = 0; hours < 10; hours++) {
                    Item job = db.create("job", null);
                    job.set("hours", hours);
                    job.save();
                }
                Query query = db.getAll("job").filter(new BoundExpression(Parser.parse(db.getObjectType("job"), "hours >= ? and hours < ?"), 7, 9));
                assertEquals("full scan", query.execute().getExplanation().getType());

                db.getAdapter().updateIndexes(schema);
                query.invalidate();
                assertEquals(Arrays.<Object>asList(7, 8), values(query.sort("hours"), "hours"));
                Explanation explanation = query.execute().getExplanation();
                assertEquals("index", explanation.getType());
                assertEquals(3, explanation.getScanned());
                assertEquals(1, explanation.getRanges().size());

                Item late = db.create("job", null);
                late.set("hours", 8);
                late.save();
                query.invalidate();
                assertEquals(3, query.size());

                // A new adapter reads the built index back; a changed definition is rebuilt by one update.
                Database again = new Database(schema, DatabaseFactory.BuildAdapterFactory().buildAdapter(RuntimeEnvironment.getApplication()));
                Query byTitle = again.getAll("job").filter("title", null);
                assertEquals("full scan", byTitle.execute().getExplanation().getType());
                assertEquals("index", again.getAll("job").filter("hours", 8).execute().getExplanation().getType());
                schema.getObjectType("job").getIndexDefinitions().put("title", Arrays.asList("title"));
                again.getAdapter().updateIndexes(schema);
                assertEquals(11, again.getAll("job").filter("title", null).size());
                assertEquals("index", again.getAll("job").filter("title", null).execute().getExplanation().getType());
                return null;
            }
        });
    }

    @Test
    public void syncedObjectsKeepEveryValue() throws Exception {
        final Schema schema = schema("");
        final Database db = sqlite(schema);
        off(new Callable<Void>() {
            public Void call() throws Exception {
                Item job = db.create("job", null);
                job.set("title", "Roof");
                job.set("hours", 3);
                job.set("cost", 2.5);
                job.set("due", new Day("2024-02-29"));
                job.set("seen", new Date(1700000000000L));
                job.set("where", new Location(-33.9, 18.4, 10f, 5f, Float.NaN, 1700000000000L));
                job.set("photo", UUID.create());
                job.set("done", true);
                job.set("tags", new TreeSet<String>(Arrays.asList("a")));
                job.set("days", new TreeSet<Integer>(Arrays.asList(0)));
                Message.Item.Builder message = Message.Item.newBuilder();
                job.serializeAttributes(job.getAttributeUpdates(), message);

                ((SyncDatabaseAdapter) db.getAdapter()).update("job", job.getId(), message.build(), 42, 7);
                Item synced = db.get("job", job.getId());
                for (String name : job.getType().getAttributes().keySet()) {
                    assertEquals(name, job.get(name), synced.get(name));
                }
                assertEquals(42, ((SyncDatabaseAdapter) db.getAdapter()).lastUpdateId());
                assertEquals(1, ((SyncDatabaseAdapter) db.getAdapter()).calculateHash(0, 100).getObjectCount());
                return null;
            }
        });
    }
}
