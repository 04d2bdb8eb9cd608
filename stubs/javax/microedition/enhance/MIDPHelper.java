// Stand-in for the phone vendor's javax.microedition.enhance.MIDPHelper: class-path resources.
package javax.microedition.enhance;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class MIDPHelper {
    /** Reads the resource (path with a leading '/') whole, so one read(buf, off, len) fills the buffer. */
    public static InputStream v(String path) throws IOException {
        try (InputStream in = MIDPHelper.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new FileNotFoundException(path);
            }
            return new ByteArrayInputStream(in.readAllBytes());
        }
    }
}
