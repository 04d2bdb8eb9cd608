// Stand-in for MIDP javax.microedition.rms.RecordStoreNotFoundException.
package javax.microedition.rms;

public class RecordStoreNotFoundException extends RecordStoreException {
    /**
     * Only the message constructor; MIDP also has a no-argument one.
     */
    public RecordStoreNotFoundException(String message) {
        super(message);
    }
}
