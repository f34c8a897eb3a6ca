/*
 * Reflects over the public fields of DrawableIds and fails when two share an int value;
 * HashMap.put returns the name stored earlier under that value, which must be null.
 */
package app.res.drawable;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DrawableIdsTest {

    @Test
    public void everyValueIsDistinct() throws Exception {
        Map<Integer, String> names = new HashMap<Integer, String>();
        for (Field field : DrawableIds.class.getFields()) {
            String other = names.put(field.getInt(null), field.getName());
            assertEquals(field.getName() + " shares its value", null, other);
        }
    }
}
