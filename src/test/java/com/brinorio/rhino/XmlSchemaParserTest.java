/*
 * Feeds schema XML to XmlSchemaParser in three formats, chosen by the two flags given to
 * Application: the old schema/object/attribute tags, v3.0 data-model with object tags, and v3.1
 * with model tags. All three describe the same customer and job models, and assertModels requires
 * identical results from each, so a change to one format's parsing shows up there. Malformed or
 * inconsistent input must be collected as schema errors carrying a file and line, not thrown.
 */
package com.brinorio.rhino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brinorio.CodeError;
import com.brinorio.schema.DateType;
import com.brinorio.schema.DecimalType;
import com.brinorio.schema.IntegerType;
import com.brinorio.schema.MultipleChoiceIntegerType;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.QueryType;
import com.brinorio.schema.Schema;
import com.brinorio.schema.StringType;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

public class XmlSchemaParserTest {
    static Schema load(boolean v3, boolean v3_1, String xml) throws Exception {
        // The flags select the format: false, false for the old one; true, false for v3.0; true,
        // true for v3.1.
        return XmlSchemaParser.loadSchema(new Application(v3, v3_1), new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    /** The same two models in each format: a customer with many jobs. */
    static void assertModels(Schema schema) {
        assertTrue(String.valueOf(schema.getErrors()), schema.getErrors().isEmpty());
        ObjectType customer = schema.getObjectType("customer");
        ObjectType job = schema.getObjectType("job");
        // spec text.email in the old format and type text:email in v3 must both give the EMAIL
        // format.
        assertEquals(StringType.Format.EMAIL, ((StringType) customer.getAttributeType("email")).getFormat());
        assertEquals("{email}", customer.getDisplayFormat());
        assertTrue(job.getAttributeType("hours") instanceof IntegerType);
        assertTrue(job.getAttributeType("cost") instanceof DecimalType);
        assertTrue(job.getAttributeType("due") instanceof DateType);
        assertEquals(Arrays.asList("hours"), job.getIndexDefinitions().get("hours"));
        assertTrue(job.getAttribute("customer").isRelationship());
        // job's belongs-to names customer before customer is declared, and customer's fields name
        // job. The parser must resolve both directions, since no errors are allowed.
        assertEquals(job, ((QueryType) customer.getAttributeType("jobs")).getElementType());
        assertEquals(job, ((QueryType) customer.getAttributeType("jobs_done")).getElementType());
    }

    @Test
    public void eachFormatLoads() throws Exception {
        Schema old = load(false, false, "<schema><object name='job' label='J'>"
                + "<attribute name='hours' label='H' type='int' maxValue='24'/>"
                + "<attribute name='cost' label='C' type='decimal'/><attribute name='due' label='D' type='date'/>"
                + "<attribute name='days' label='D' type='enum_set'><option>Mon</option><option>Tue</option></attribute>"
                + "<belongs_to name='customer' type='customer'/><index on='hours'/></object>"
                + "<object name='customer' label='C'><attribute name='email' label='E' type='string' spec='text.email'/>"
                + "<display format='{email}'/><attribute name='jobs_done' label='J' type='job' array='true'/>"
                + "<has_many name='jobs' type='job' inverse_of='customer'/></object></schema>");
        // Only the old format indexes automatically; v3.0, checked below, does not.
        assertTrue(old.isAutoIndexing());
        // enum_set options without values are numbered in order from 0, so the second option, Tue,
        // has key 1.
        assertEquals(1, ((MultipleChoiceIntegerType) old.getObjectType("job").getAttributeType("days")).getOptions().keySet().toArray()[1]);

        // %1$s is the model tag, %2$s the end of the display tag (a format attribute in v3.0, a
        // text body in v3.1), %3$s the attribute naming the related model, and %4$s the decimal
        // type name.
        String v3 = "<data-model><%1$s name='job' label='J'><field name='hours' label='H' type='integer' minValue='0'/>"
                + "<field name='cost' label='C' type='%4$s'/><field name='due' label='D' type='date'/>"
                + "<belongs-to name='customer' %3$s='customer'/><index on='hours'/>"
                + "<notify-user message='New {hours}' received-field='due'/></%1$s>"
                + "<%1$s name='customer' label='C'><field name='email' label='E' type='text:email'/>"
                + "<display%2$s</display><field name='jobs_done' label='J' type='query:job'/>"
                + "<has-many name='jobs' %3$s='job' inverse-of='customer'/></%1$s></data-model>";
        Schema v3_0 = load(true, false, String.format(v3, "object", " format='{email}'>", "type", "decimal"));
        Schema v3_1 = load(true, true, String.format(v3, "model", ">{email}", "model", "number"));
        assertFalse(v3_0.isAutoIndexing());
        for (Schema schema : new Schema[] { old, v3_0, v3_1 }) {
            assertModels(schema);
        }
    }

    @Test
    public void badInputIsCollectedAsErrors() throws Exception {
        // A <schema/> root under v3.1 gives exactly one error.
        assertEquals(1, load(true, true, "<schema/>").getErrors().size());
        // An unclosed document must give errors instead of throwing.
        assertFalse(load(true, true, "<data-model><model name='a'>").getErrors().isEmpty());

        Schema schema = load(true, true, "<data-model>"
                + "<model name='a' label='A'><field name='x' label='X' type='nothing'/></model>"
                + "<model name='b' label='B'><field name='n' label='N' type='integer' minValue='low'/></model>"
                + "<model name='f' label='F'><field name='ok' label='OK' type='text'/><belongs-to model='zzz'/>"
                + "<has-many name='many' model='f' inverse-of='none'/></model></data-model>");
        // All four errors come from models a, b and f, and all carry schema.xml:1 because the XML
        // has no line breaks.
        assertEquals(4, schema.getErrors().size());
        for (CodeError error : schema.getErrors()) {
            assertTrue(error.getMessage(), error.getMessage().startsWith("schema.xml:1: "));
        }
        assertTrue(schema.getErrors().get(0).getMessage().endsWith("nothing is not defined"));
        // A model with a bad field is left out of the schema. f, whose faults lie only in its
        // relationships, keeps its valid field and drops the belongs-to to the missing model.
        assertNull(schema.getObjectType("a"));
        assertNull(schema.getObjectType("b"));
        assertTrue(schema.getObjectType("f").hasAttribute("ok"));
        assertFalse(schema.getObjectType("f").hasBelongsTo("zzz"));
    }
}
