// Stand-in for MIDP javax.microedition.media.Player.
package javax.microedition.media;

/**
 * Lacks MIDP Player methods such as deallocate and addPlayerListener.
 */
public interface Player {
    int UNREALIZED = 100;
    int REALIZED = 200;
    int PREFETCHED = 300;
    int STARTED = 400;
    int CLOSED = 0;

    void realize() throws MediaException;

    void prefetch() throws MediaException;

    void start() throws MediaException;

    void stop() throws MediaException;

    void close();

    int getState();

    void setLoopCount(int count);

    Control getControl(String type);
}
