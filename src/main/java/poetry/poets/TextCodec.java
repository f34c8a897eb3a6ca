package poetry.poets;

import java.io.IOException;
import java.util.Base64;

/**
 * The Base64 text form in which the assets keep their cipher bytes.
 */
public class TextCodec {

        public static byte[] decode(byte[] text) throws IOException {
            try {
                return Base64.getDecoder().decode(text);
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
        }
}
