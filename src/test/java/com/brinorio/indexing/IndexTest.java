/*
 * Tests three parts of indexing. IndexKey encodes values into byte keys whose unsigned byte order
 * follows value order. ModelIndexes turns bound filter expressions into key ranges over declared
 * indexes. IndexSet moves index versions through building, ready, deleting and deleted as the
 * schema changes, and survives a JSON round trip. job() builds a type with text title, integer
 * hours and a belongs-to customer.
 */
package com.brinorio.indexing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brinorio.JourneyJSON;
import com.brinorio.indexing.ModelIndexes.Status;
import com.brinorio.query.BoundExpression;
import com.brinorio.query.Parser;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Primitive;
import com.brinorio.schema.Relationship;
import com.brinorio.schema.Schema;
import com.brinorio.schema.StringType;
import com.brinorio.schema.Variable;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IndexTest {
    static byte[] key(Object value) {
        return new IndexKey(Collections.singletonList(value)).encode();
    }

    /** Unsigned, byte by byte, as SQLite compares BLOBs. */
    static int compare(byte[] a, byte[] b) {
        // Bytes are compared as 0 to 255, and a key that is a strict prefix of another sorts
        // first.
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            if (a[i] != b[i]) {
                return (a[i] & 0xFF) - (b[i] & 0xFF);
            }
        }
        return a.length - b.length;
    }

    static ObjectType job() {
        ObjectType job = new ObjectType("job", "Job");
        job.addAttribute(new Variable("title", StringType.get()));
        job.addAttribute(new Variable("hours", Primitive.INT));
        job.addBelongsTo(new Relationship(job, new ObjectType("customer", "Customer"), "customer", null));
        return job;
    }

    @Test
    public void keysSortInValueOrder() {
        // Each value must encode strictly below the next. The order runs null, booleans, numbers
        // of mixed int and double type, then strings, with "a" below "a\0" below "ab".
        Object[] ordered = { null, false, true, -1e10, -2, -0.5, 0, 2, 1e10, "", "a", "a\0", "ab", "b", "é" };
        for (int i = 1; i < ordered.length; i++) {
            assertTrue(ordered[i - 1] + " < " + ordered[i], compare(key(ordered[i - 1]), key(ordered[i])) < 0);
        }
        // Equal numbers encode identically whatever their Java type, and negative zero encodes as
        // zero.
        assertArrayEquals(key(2), key(2.0));
        assertArrayEquals(key(0), key(-0.0));
        // A string ending inside a multi-value key sorts below any longer string with that prefix,
        // so ("a", 9) stays below "a\0".
        assertTrue(compare(new IndexKey(Arrays.<Object>asList("a", 9)).encode(), key("a\0")) < 0);
    }

    @Test
    public void filtersBecomeKeyRanges() throws Exception {
        ObjectType job = job();
        Map<String, List<String>> definitions = new LinkedHashMap<String, List<String>>();
        definitions.put("by_hours", Arrays.asList("hours"));
        definitions.put("by_customer", Arrays.asList("customer", "hours"));
        ModelIndexes indexes = new ModelIndexes("job", 7, definitions);
        // Both indexes could apply, but the first range returned is on by_hours. getSqlClause
        // renders it as a half-open comparison on the named column with hex blob bounds.
        IndexRange range = indexes.getIndexRanges(new BoundExpression(Parser.parse(job, "hours > ? and customer = ?"), 5, "c")).get(0);
        assertEquals("by_hours", range.getIndexName());
        assertEquals("k >= X'03C014000000000001' AND k < X'04'", range.getSqlClause("k"));

        // "and" binds tighter than "or", so each of the two branches needs its own range;
        // customer_id matches by_customer as customer does.
        BoundExpression either = new BoundExpression(Parser.parse(job, "hours = ? or customer_id = ? and title = ?"), 1, "c", "t");
        List<IndexRange> ranges = indexes.getIndexRanges(either);
        assertEquals(2, ranges.size());
        assertEquals("by_customer", ranges.get(1).getIndexName());
        // Equality with a null argument still yields a range.
        assertEquals(1, indexes.getIndexRanges(new BoundExpression(Parser.parse(job, "customer = ?"), (Object) null)).size());

        assertNull(indexes.getIndexRanges(null));
        // Null means no index use. That covers a filter only on unindexed title, an "or" with an
        // unindexed branch, "!=", and "contains".
        for (String unindexed : new String[] { "title = ?", "hours = ? or title = ?", "hours != ?", "title contains ?" }) {
            assertNull(unindexed, indexes.getIndexRanges(new BoundExpression(Parser.parse(job, unindexed), 1, 1)));
        }
        // A string argument for integer hours gives no range, and neither does "greater than
        // null".
        assertNull(indexes.getIndexRanges(new BoundExpression(Parser.parse(job, "hours = ?"), "1")));
        assertNull(indexes.getIndexRanges(new BoundExpression(Parser.parse(job, "hours > ?"), (Object) null)));
    }

    @Test
    public void versionsMoveFromBuildingToReadyToDeleted() throws Exception {
        ObjectType job = job();
        job.getIndexDefinitions().put("hours", Arrays.asList("hours"));
        Schema schema = new Schema();
        schema.addObjectType(job);
        IndexSet set = new IndexSet();

        // The first update creates a BUILDING version, which is maintained but not yet queryable.
        set.updateFromSchema(schema);
        ModelIndexes first = set.maintainedIndexesFor("job").getLast();
        assertEquals(Status.BUILDING, first.getStatus());
        assertNull(set.queryableIndexesFor("job"));
        first.setStatus(Status.READY);
        // Repeating the update with an unchanged schema adds no version.
        set.updateFromSchema(schema);
        assertEquals(1, set.maintainedIndexesFor("job").size());
        assertEquals(first, set.queryableIndexesFor("job"));

        // Changing the definitions adds a newer BUILDING version, and the older ready one stays
        // queryable meanwhile.
        job.getIndexDefinitions().put("title", Arrays.asList("title"));
        set.updateFromSchema(schema);
        ModelIndexes second = set.maintainedIndexesFor("job").getLast();
        assertEquals(Status.BUILDING, second.getStatus());
        assertTrue(second.getVersion() > first.getVersion());
        assertEquals(first, set.queryableIndexesFor("job"));
        second.setStatus(Status.READY);
        // Holding the old version keeps it out of the stale list while it is DELETING; releasing
        // the hold makes it stale.
        first.holdForQuery();
        set.updateStatus();
        assertEquals(Status.DELETING, first.getStatus());
        assertTrue(set.getVersionedIndexes("job").getStaleIndexes().isEmpty());
        first.releaseForQuery();
        assertEquals(Arrays.asList(first), set.getVersionedIndexes("job").getStaleIndexes());

        IndexSet loaded = new IndexSet();
        // Encoding the reloaded set gives the same text, and the newer version is queryable.
        loaded.loadJSON(JourneyJSON.mapFrom(JourneyJSON.encode(set.asJSON())));
        assertEquals(JourneyJSON.encode(set.asJSON()), JourneyJSON.encode(loaded.asJSON()));
        assertEquals(second.getVersion(), loaded.queryableIndexesFor("job").getVersion());

        // With auto-indexing a new version starts building and includes an index on the belongs-to
        // customer.
        Schema auto = new Schema();
        auto.setAutoIndexing(true);
        auto.addObjectType(job);
        set.updateFromSchema(auto);
        assertEquals(Status.BUILDING, set.maintainedIndexesFor("job").getLast().getStatus());
        assertTrue(set.asJSON().toString().contains("customer=[customer]"));

        // An empty schema makes every job version stale; once each is marked DELETED, updateStatus
        // drops job entirely.
        set.updateFromSchema(new Schema());
        for (ModelIndexes indexes : set.getVersionedIndexes("job").getStaleIndexes()) {
            indexes.setStatus(Status.DELETED);
        }
        set.updateStatus();
        assertFalse(set.getIndexedTypes().iterator().hasNext());
        assertTrue(set.maintainedIndexesFor("job").isEmpty());
    }
}
