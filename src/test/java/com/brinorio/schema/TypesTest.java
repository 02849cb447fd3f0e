/*
 * Checks schema types in four ways. Each type must survive a round trip through its JSON
 * description. Each value must survive JSON text and the protobuf form that sync reads. Variables
 * must reject bad numbers, emails, phone numbers and ID numbers with the expected error type.
 * ObjectType must report its attributes and relationships correctly.
 */
package com.brinorio.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brinorio.JourneyJSON;
import com.brinorio.UUID;
import com.brinorio.data.DataUtils;
import com.brinorio.data.Day;
import com.brinorio.data.Location;
import com.brinorio.data.ValidationError;
import com.brinorio.data.ValidationError.ValidationType;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class TypesTest {
    static ValidationType error(Variable variable, Object value) {
        List<ValidationError> errors = variable.validate(value);
        // Only the first error's type is compared; null means the value passed.
        return errors.isEmpty() ? null : errors.get(0).getType();
    }

    @Test
    public void typesRoundTripByNameAndValue() throws Exception {
        for (Type type : Arrays.<Type>asList(Primitive.STRING, Primitive.INT, Primitive.DECIMAL, Primitive.DATE_DAY,
                Primitive.DATETIME, Primitive.LOCATION, new SingleChoiceBooleanType(), new SingleChoiceStringType(),
                new SingleChoiceIntegerType(), new MultipleChoiceStringType(), new MultipleChoiceIntegerType())) {
            // asJSON followed by Variable.fromJSON must rebuild a type of the same class and name.
            Type back = Variable.fromJSON(new Variable("x", type).asJSON()).getType();
            assertEquals(type.getName(), back.getClass(), type.getClass());
            assertEquals(type.getName(), back.getName());
        }
        // Each value is stored as JSON and comes back from the server as a protobuf Value, as sync reads it.
        Day day = new Day("2024-02-29");
        // DATE and DATE_DAY take the same Day here but write different JSON, as the checks after
        // the loop show.
        Object[][] values = { { Primitive.INT, 3 }, { Primitive.DECIMAL, 2.5 }, { Primitive.DATE, day }, { Primitive.DATE_DAY, day },
                { Primitive.DATETIME, new Date(1700000000000L) }, { Primitive.PHOTO, UUID.create() },
                { Primitive.LOCATION, new Location(-33.9, 18.4, 10f, 5f, Float.NaN, 1700000000000L) },
                { new MultipleChoiceStringType(), new TreeSet<String>(Arrays.asList("a", "b")) },
                { new MultipleChoiceIntegerType(), new TreeSet<Integer>(Arrays.asList(1, 2)) } };
        for (Object[] value : values) {
            Type type = (Type) value[0];
            assertEquals(type.getName(), value[1], type.fromJSON(JourneyJSON.decode(JourneyJSON.encode(type.asJSON(value[1])))));
            // This path encodes with toPb, parses back with DataUtils and turns the result into
            // JSON before fromJSON.
            assertEquals(type.getName(), value[1], type.fromJSON(DataUtils.valueAsJSON(DataUtils.parseValue(type.toPb(value[1])))));
        }
        // Older formats keep a date as the moment it starts in UTC, v3.1 as the ISO day.
        assertEquals("2024-02-29T00:00:00.000Z", Primitive.DATE.asJSON(day));
        assertEquals("2024-02-29", Primitive.DATE_DAY.asJSON(day));

        MultipleChoiceIntegerType days = new MultipleChoiceIntegerType();
        days.addOption(3, "Wed");
        // An option added without a value takes 4, the next key after 3. fromJSON reads 3.0 as 3,
        // and the names print in key order whatever order the input had.
        days.addOption("Thu");
        assertEquals("Wed, Thu", days.toString(days.fromJSON(Arrays.asList(4, 3.0)), null));
    }

    @Test
    public void objectTypesAnswerForTheirRelationships() {
        ObjectType customer = new ObjectType("customer", "Customer");
        ObjectType job = new ObjectType("job", "Job");
        job.addAttribute(new Variable("title", Primitive.STRING));
        Relationship rel = new Relationship(job, customer, "customer", "jobs");
        job.addBelongsTo(rel);
        customer.addHasMany(rel);

        // The belongs-to name is writable, while its customer_id form and the has-many side jobs
        // are not.
        assertTrue(job.isWritable("customer"));
        assertFalse(job.isWritable("customer_id"));
        assertFalse(customer.isWritable("jobs"));
        // An unknown name and null both give null; getAttributes holds plain attributes only, not
        // the relationship.
        assertNull(job.getAttribute("title_id"));
        assertNull(job.getAttribute(null));
        assertEquals(Collections.singleton("title"), job.getAttributes().keySet());
        job.setDisplayFormat(null);
        // A null display format reads back as an empty string.
        assertEquals("", job.getDisplayFormat());
    }

    @Test
    public void valuesAreValidated() {
        // Bounds are inclusive: 24 passes, 25 and -1 fail. Without bounds, get returns the shared
        // Primitive.INT.
        Variable hours = new Variable("hours", IntegerType.get(0, 24));
        assertEquals(ValidationType.INVALID_NUMBER, error(hours, 25));
        assertEquals(ValidationType.INVALID_NUMBER, error(hours, -1));
        assertNull(error(hours, 24));
        assertEquals(Primitive.INT, IntegerType.get(null, null));

        assertEquals(ValidationType.INVALID_EMAIL, error(new Variable("e", StringType.withSpec("text.email")), "a@"));
        Variable cell = new Variable("c", StringType.withSpec("phone.za_cell"));
        // A too-short value gives the general error, a value not starting with 0 the START error
        // and eleven digits the DIGITS error; ten digits starting with 0 pass.
        assertEquals(ValidationType.INVALID_PHONE_NUMBER, error(cell, "082 123"));
        assertEquals(ValidationType.INVALID_PHONE_NUMBER_START, error(cell, "821234567"));
        assertEquals(ValidationType.INVALID_PHONE_NUMBER_DIGITS, error(cell, "08212345678"));
        assertNull(error(cell, "0821234567"));
        Variable id = new Variable("id", StringType.withSubtype("south-african-id"));
        // Six digits give INVALID_ID_DIGITS, thirteen digits that do not form a valid ID give
        // INVALID_ID, a letter gives INVALID_NUMBER, and null passes.
        assertEquals(ValidationType.INVALID_ID_DIGITS, error(id, "800101"));
        assertEquals(ValidationType.INVALID_ID, error(id, "8001015009088"));
        assertEquals(ValidationType.INVALID_NUMBER, error(id, "80010150090x8"));
        assertNull(error(id, null));
    }
}
