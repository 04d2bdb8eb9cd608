// Stand-in for MIDP javax.microedition.media.MediaException.
package javax.microedition.media;

public class MediaException extends Exception {
    public MediaException(String message) {
        super(message);
    }
}
