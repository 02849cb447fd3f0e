package com.brinorio.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brinorio.data.ValidationError.ValidationType;

import org.junit.Test;

/** Text typed into a field is checked by the format of its binding before it is set. */
public class TypedTextTest {
    @Test
    public void numberBindingsTakeOnlyTheirNumbers() {
        assertEquals(ValidationType.INVALID_NUMBER, Primitive.validateString("2.5", StringType.Format.SIGNED_NUMBER).getType());
        assertNull(Primitive.validateString("-2", StringType.Format.SIGNED_NUMBER));
        assertEquals(ValidationType.INVALID_NUMBER, Primitive.validateString("1.5x", StringType.Format.DECIMAL_NUMBER).getType());
        assertNull(Primitive.validateString("-1.5", StringType.Format.DECIMAL_NUMBER));
    }
}
