/*
 * Lists poem records from a JSON asset or from the saved favourites, narrows them as the search
 * box changes, and carries out the SMS, share, copy and star actions of a row. The saved
 * favourites exist only as a JSON array string in the preference named "favorites". Every check or
 * toggle re-reads and re-parses that string, and a toggle rewrites it before reporting the change
 * to the site through PoemHelper.
 */
package poetry.poets;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StihActivity extends Activity {

        static final String FAVORITES = "favorites";
        PoemHelper helper;
        PoemAdapter adapter;

        /**
         * The extra "section" names the asset to list; without it the shipped "poems" shows.
         * The "favorites" section lists the saved records, whose "t" and "b" are already plain.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            helper = PoemHelper.getInstance(this);
            setContentView(R.layout.stih);
            String section = getIntent().getStringExtra("section");
            boolean favorites = FAVORITES.equals(section);
            // A missing extra shows the "poems" asset, and any other value is used as an asset
            // name as it stands.
            JSONArray records = favorites ? favorites() : PoemHelper.loadJsonArray(section == null ? "poems" : section);
            ArrayList<Poem> poems = new ArrayList<Poem>();
            for (int i = 0; i < records.length(); i++) {
                // The flag is true only for asset records; saved records are passed as already
                // plain.
                poems.add(new Poem(records.optJSONObject(i), !favorites));
            }
            // The true flag turns filtering on; StihActivityTest shows that an adapter built with
            // false keeps every row whatever the query.
            adapter = new PoemAdapter(this, poems, true);
            ((ListView) findViewById(R.id.list)).setAdapter(adapter);
            ((EditText) findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    adapter.filter(s.toString());
                }
            });
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            menu.add(R.string.favorites);
            return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Any item opens the favourites screen, which is a new instance of this activity,
            // since the menu holds only one item.
            startActivity(new Intent(this, StihActivity.class).putExtra("section", FAVORITES));
            return true;
        }

        public void sendSms(String text) {
            // smsto: with no number leaves the recipient to the user, and the text goes in the
            // sms_body extra.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
            intent.putExtra("sms_body", text);
            startActivity(intent);
        }

        public void share(String text) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(intent, null));
        }

        public void copyText(String text) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        }

        /**
         * Removes the saved record with the same "i", or appends this one, then tells the site.
         */
        public void toggleFavorite(JSONObject record) {
            JSONArray saved = favorites();
            String poemId = record.optString("i");
            int index = indexOf(saved, poemId);
            // put appends to the same array and returns it, while removeAt returns the array
            // without that index, so only the first match is dropped. Example: saved [{i:1},{i:2}]
            // with a record whose i is 2 gives index 1 and keeps [{i:1}].
            saved = index < 0 ? saved.put(record) : helper.removeAt(saved, index);
            helper.savePreference(FAVORITES, saved.toString());
            // Runs on adding and on removing alike, with the record's "r" and "i"; the test's
            // expected query razd_id=poems&proizv_id=3 shows them sent as section and poem ids.
            helper.setFavorite(record.optString("r"), poemId);
        }

        public boolean isFavorite(String poemId) {
            // Re-parses the whole preference on each call.
            return indexOf(favorites(), poemId) >= 0;
        }

        private JSONArray favorites() {
            try {
                return new JSONArray(helper.getPreference(FAVORITES));
            } catch (JSONException e) {
                // Nothing is saved yet.
                return new JSONArray();
            }
        }

        private static int indexOf(JSONArray saved, String poemId) {
            for (int i = 0; i < saved.length(); i++) {
                // optString gives an empty string for a record without "i", so such a record
                // matches only an empty id.
                if (saved.optJSONObject(i).optString("i").equals(poemId)) {
                    return i;
                }
            }
            return -1;
        }
}
