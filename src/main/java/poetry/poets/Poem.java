/*
 * Holds one poem read from a JSON object with one-letter keys ("i" id, "t" title, "b" body, "r"
 * section), optionally decrypting title and body through PoemHelper and deriving an SMS-count
 * label from the body.
 */
package poetry.poets;

import org.json.JSONException;
import org.json.JSONObject;

public class Poem {
        String poemId;
        String title = "* * *";
        String text = "";
        int position = 0;
        String smsParts;
        String author;
        String section;

    Poem(JSONObject poem, boolean decrypt) {
        load(poem, decrypt);
        }

        public void load(JSONObject poem, boolean decrypt) {
            try {
                if (poem.has("i")) {
                    poemId = poem.get("i").toString();
                }
                if (poem.has("t")) {
                    title = poem.get("t").toString();
                    if (decrypt) {
                        title = PoemHelper.decrypt(title);
                    }
                }
                if (poem.has("b")) {
                    text = poem.get("b").toString();
                    if (decrypt) {
                        text = PoemHelper.decrypt(text);
                    }
                    // Only set when a body is present; without "b" it stays null.
                    smsParts = PoemHelper.countSms(text);
                }
                if (poem.has("r")) {
                    section = poem.get("r").toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the body, so concatenating a Poem into a string yields its text, which the copy
         * action in PoemAdapter relies on.
         */
        @Override
        public String toString() {
            return text;
        }
}
