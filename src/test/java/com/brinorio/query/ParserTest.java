/*
 * Tests Parser against a job type with title, hours and a customer relationship. It checks that
 * printed expressions parse back to the same text, that "and" binds tighter than "or", parameter
 * counting, evaluation against an item in a MemoryAdapter database, joining filters in a Query and
 * a Query's JSON round trip. A list of malformed inputs must each throw
 * UnparsableExpressionException.
 */
package com.brinorio.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinorio.data.AnnotatedJSONSerializer;
import com.brinorio.data.Database;
import com.brinorio.data.DatabaseSet;
import com.brinorio.data.Item;
import com.brinorio.data.MemoryAdapter;
import com.brinorio.data.Query;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Primitive;
import com.brinorio.schema.Relationship;
import com.brinorio.schema.Schema;
import com.brinorio.schema.StringType;
import com.brinorio.schema.Variable;

import org.junit.Test;

import java.util.Collections;

public class ParserTest {
    static ObjectType job() {
        ObjectType customer = new ObjectType("customer", "Customer");
        ObjectType job = new ObjectType("job", "Job");
        job.addAttribute(new Variable("title", StringType.get()));
        job.addAttribute(new Variable("hours", Primitive.INT));
        // The relationship is registered on both sides, as job's belongs-to and customer's
        // has-many.
        Relationship rel = new Relationship(job, customer, "customer", "jobs");
        job.addBelongsTo(rel);
        customer.addHasMany(rel);
        return job;
    }

    @Test
    public void expressionsReadBackWhatTheyPrint() throws Exception {
        ObjectType type = job();
        Schema schema = new Schema();
        schema.addObjectType(type);
        Database db = new Database(schema, new MemoryAdapter());
        Item item = db.create("job", null);
        item.set("title", "It's late");
        item.set("hours", 2);

        // Keywords are accepted in any case. The printed form lowercases them, puts parentheses
        // around each and/or group and keeps the escaped quote.
        Expression e = Parser.parse(type, "(hours <= 2.5 OR title STARTS WITH 'it\\'s') and hours != ? and customer = ?");
        assertEquals("((hours <= 2.5 or title starts with 'it\\'s') and hours != ? and customer = ?)", e.toString());
        assertEquals(e.toString(), Parser.parse(type, e.toString()).toString());
        assertEquals(2, e.getParameterCount());
        // Arguments bind to "hours != ?" then "customer = ?". With 3, hours 2 satisfies the left
        // group and differs from 3, and the unset customer equals null. With 2 the inequality
        // fails, and a customer id fails against the unset customer.
        assertTrue(e.evaluate(item, 3, null));
        assertFalse(e.evaluate(item, 2, null));
        assertFalse(e.evaluate(item, 3, "00000000-0000-0000-0000-000000000000"));
        // Printing shows the grouping: "and" binds tighter than "or".
        assertEquals("(title = ? or (hours > 1 and title contains ?))",
                Parser.parse(type, "title = ? or hours > 1 and title contains ?").toString());

        // A constant takes no argument, so a filter joined after it reads its own.
        Query query = new Query(db, type).filter(new BoundExpression(Parser.parse(type, "hours < 5"))).filter("title", "It's late");
        assertTrue(query.getFilter().evaluate(item));
        // The constant filter takes no parameter, so the joined filter holds one.
        assertEquals(1, query.getFilter().getExpression().getParameterCount());

        // A query's JSON form keeps its filter as text, read back through the parser.
        DatabaseSet stores = new DatabaseSet();
        stores.put("temporary", db);
        // The "$query" key marks the map as a query for the serializer, which is given the named
        // databases to resolve it against.
        Query back = (Query) new AnnotatedJSONSerializer().fromJSON(Collections.singletonMap("$query", query.toJSON()), stores);
        assertEquals(query.getFilter(), back.getFilter());
        assertTrue(back.getFilter().evaluate(item));
    }

    @Test
    public void badExpressionsAreRejected() {
        ObjectType type = job();
        // Cases include blank text, an unknown attribute, a missing operator or operand, an
        // unknown operator, an unbalanced parenthesis, no connective, an unterminated string, an
        // incomplete "starts with", a literal too big for an int, a placeholder on the left, a
        // trailing "and" and an attribute compared with an attribute.
        for (String bad : new String[] { "", " ", "nothing = ?", "title", "title ~ ?", "title = ", "(title = ?",
                "title = ? hours = ?", "title = 'open", "title starts ?", "hours = 99999999999", "? = title",
                "title = ? and", "hours > title" }) {
            try {
                Parser.parse(type, bad);
                fail(bad);
            } catch (UnparsableExpressionException expected) {
            }
        }
    }
}
