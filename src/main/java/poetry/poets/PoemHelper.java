/*
 * Static helpers read JSON assets, decrypt poem strings with AES-CBC and label text length in SMS
 * parts, while instance methods handle preferences and a favorite request over HTTP. A single
 * shared instance, created and updated by getInstance, holds the Context that readAsset and the
 * preference methods cast to an Activity, so getInstance must first run with an Activity. Creating
 * an instance also loosens the calling thread's StrictMode policy so disk and network work may run
 * on it.
 */
package poetry.poets;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.jsoup.Jsoup;

public class PoemHelper {

        private static PoemHelper instance;
        Context context;
        /* used for Strict mode. */
        private static StrictMode.ThreadPolicy threadPolicy;
        SharedPreferences prefs;

        public PoemHelper(Context context) {
            this.context = context;
            relaxStrictMode();
        }

        /**
         * Parses assets/<section>.json; a JSONException is printed and the method returns null.
         */
        public static JSONArray loadJsonArray(String section) {
            JSONArray arr = null;
            try {
                arr = new JSONArray(PoemHelper.readAsset(section));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return arr;

        }

        /**
         * Turns the UTF-8 bytes of text into ciphertext bytes with TextCodec.decode, then
         * AES-decrypts them with the fixed key and IV; an exception in the decryption step is
         * printed and leaves the result as the empty string, and the plaintext is decoded with the
         * platform default charset.
         */
        public static String decrypt(String text) {
            String ret = "";
            String key = "KEY_PLACEHOLDER!";
            String iv = "IV_PLACEHOLDER!!";
            byte[] encrypted = null;
            try {

                encrypted = TextCodec.decode(text.getBytes("UTF-8"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                byte[] original = aesDecrypt(key.getBytes(), iv.getBytes(), encrypted);
                ret = new String(original);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }

        /**
         * The key must be 16, 24 or 32 bytes and the IV 16 bytes, or init throws; doFinal strips
         * PKCS5 padding, and a wrong key or damaged input typically fails that padding check with
         * BadPaddingException.
         */
        public static byte[] aesDecrypt(byte[] key, byte[] iv,
                                        byte[] encrypted) throws InvalidAlgorithmParameterException,
                InvalidKeyException, NoSuchAlgorithmException,
                BadPaddingException, IllegalBlockSizeException,
                NoSuchPaddingException {
            SecretKeySpec skeyspec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeyspec, new IvParameterSpec(iv));
            return cipher.doFinal(encrypted);
        }

        /**
         * Creates the shared instance on the first call and replaces its context on every call, so
         * readAsset and the preference methods use the most recent caller's Context.
         */
        public static PoemHelper getInstance(Context context) {
            if (PoemHelper.instance == null)
                PoemHelper.instance = new PoemHelper(context);
            PoemHelper.instance.context = context;
            return PoemHelper.instance;
        }

        /**
         * Up to 70 characters is "1 SMS", over 326 is "MMS", and lengths in between are counted in
         * 64-character parts after the first 70.
         */
        public static String countSms(String text) {
            int len = text.length();
            if (len <= 70) return "1 SMS";
            if (len > 326)  return "MMS";
            // Worked values: 71 characters give round(0.5 + 1/64 + 1) = round(1.52) = 2; 134 give
            // round(2.5) = 3; 326 give round(0.5 + 256/64 + 1) = round(5.5) = 6.
            len = (int)Math.round(0.5+(double)(text.length()-70)/64+1);
            return Integer.toString(len) + " SMS" ;
        }

        /**
         * Reads assets/<section>.json through the shared instance's context, so getInstance must
         * have run; the buffer is sized by available() and decoded as UTF-8, and an IOException is
         * printed and yields null.
         */
        public static String readAsset(String section) {
            Activity activity = (Activity) PoemHelper.instance.context;
            String json = null;
            try {
                InputStream is = activity.getAssets().open(section + ".json");
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                json = new String(buffer, "UTF-8");
            } catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }
            return json;
        }

        /**
         * Relaxes the Thread policy to allow Network operations to run on the Main thread.
         */
        protected static void relaxStrictMode() {
            // Saves the current policy, and the builder starts from it, so only network and disk
            // checks are lifted while its other settings stay.
            threadPolicy = StrictMode.getThreadPolicy();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.ThreadPolicy relaxedPolicy = new StrictMode.ThreadPolicy
                        .Builder(threadPolicy)
                        .permitNetwork()
                        .permitDiskReads()
                        .permitDiskWrites()
                        .build();

                StrictMode.setThreadPolicy(relaxedPolicy);
            }
        }

        /**
         * Issues a blocking GET through Jsoup with the mail, pid and active values in the query
         * string; an IOException is printed and otherwise ignored.
         */
        public void setFavorite(String pid, String active) {
            try {
                Jsoup.connect("http://www.poems.example/mobile/?act=set_favorit&mail=" + getMail() + "&razd_id=" + pid.toString() + "&proizv_id=" + active).get();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads from the activity's private preferences; a missing key returns an empty string.
         */
        public String getPreference(String key) {
            prefs = ((Activity) context).getPreferences(Context.MODE_PRIVATE);
            return prefs.getString(key, "");
        }

        public String getMail() { return "not"; }

        /**
         * Copies every entry except the one at index into a new array, leaving s unchanged; [a, b,
         * c] with index 1 gives [a, c], and an index outside 0 to length-1 returns a full copy.
         */
        public JSONArray removeAt(JSONArray s, int index) {
            JSONArray newArray = new JSONArray();
            for (int i = 0, count = s.length(); i < count; i++) {
                if (i != index) {
                    try {
                        newArray.put(s.get(i));
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            return newArray;
        }

        /**
         * commit writes synchronously before returning, into the same activity preferences
         * getPreference reads.
         */
        public void savePreference(String key, String value) {
            prefs = ((Activity) context).getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.commit();
        }

}
