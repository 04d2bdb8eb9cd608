// Stand-in for MIDP javax.microedition.media.Control.
package javax.microedition.media;

public interface Control {
}
