/*
 * Checks three PoemHelper edge cases under Robolectric: the SMS count label at each branch
 * boundary, decrypt falling back to an empty string, and removeAt with an index outside the array.
 */
package poetry.poets;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PoemHelperTest {

    private static String chars(int length) {
        return "x".repeat(length);
    }

    @Test
    public void countSmsAtTheEdgesOfItsBranches() {
        // Each pair sits on either side of a boundary: 70 and 71 separate one part from two, and
        // 326 and 327 separate six parts from MMS.
        assertEquals("1 SMS", PoemHelper.countSms(chars(70)));
        assertEquals("2 SMS", PoemHelper.countSms(chars(71)));
        assertEquals("3 SMS", PoemHelper.countSms(chars(134)));
        assertEquals("6 SMS", PoemHelper.countSms(chars(326)));
        assertEquals("MMS", PoemHelper.countSms(chars(327)));
    }

    @Test
    public void decryptOfInvalidTextGivesEmpty() {
        assertEquals("", PoemHelper.decrypt("not Base64!"));
        // Well-formed Base64 can still fail to decrypt, and that also gives an empty string.
        assertEquals("", PoemHelper.decrypt("AAAA"));
    }

    @Test
    public void removeAtOutOfRangeCopiesEveryElement() throws Exception {
        PoemHelper helper = new PoemHelper(RuntimeEnvironment.getApplication());
        JSONArray array = new JSONArray("[1,2]");
        // Indices past either end drop nothing and return every element.
        assertEquals("[1,2]", helper.removeAt(array, 2).toString());
        assertEquals("[1,2]", helper.removeAt(array, -1).toString());
    }
}
