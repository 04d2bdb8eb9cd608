// Stand-in for MIDP javax.microedition.lcdui.Display: a Swing window showing the current canvas, PC keys as phone keys.
package javax.microedition.lcdui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;
import javax.microedition.midlet.MIDlet;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class Display {
    private static final Map<MIDlet, Display> displays = new HashMap<>();
    private final MIDlet midlet;
    private volatile Canvas current;
    private volatile boolean opened;
    private volatile JFrame frame;
    private final Map<Integer, Integer> held = new HashMap<>(); // AWT key code -> phone key code, while down

    private Display(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** One per MIDlet. */
    public static synchronized Display getDisplay(MIDlet m) {
        return displays.computeIfAbsent(m, Display::new);
    }

    /** null clears the screen. The first canvas opens the window unless headless. */
    public void setCurrent(Canvas canvas) {
        // Here a null argument blanks the window. In MIDP, setCurrent(null) keeps the current
        // Displayable and only asks for the application to go to the background.
        Canvas old = current;
        if (old != null) {
            old.display = null;
        }
        current = canvas;
        if (canvas != null) {
            canvas.display = this;
        }
        if (canvas != null && !opened && !GraphicsEnvironment.isHeadless()) {
            opened = true;
            EventQueue.invokeLater(this::open);
        }
        refresh();
    }

    void refresh() {
        JFrame w = frame;
        if (w != null) {
            w.repaint();
        }
    }

    private void open() {
        JPanel view = new JPanel() {
            @Override
            protected void paintComponent(java.awt.Graphics g) {
                Canvas c = current;
                if (c == null) {
                    g.setColor(Color.BLACK);
                    g.fillRect(0, 0, 320, 240);
                } else {
                    synchronized (c.screen) {
                        g.drawImage(c.screen, 0, 0, null);
                    }
                }
            }
        };
        view.setPreferredSize(new Dimension(320, 240));
        JFrame w = new JFrame("MIDlet");
        w.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        w.setResizable(false);
        w.setContentPane(view);
        w.pack();
        w.setLocationRelativeTo(null);
        w.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent ev) {
                midlet.destroyApp();
            }

            @Override
            public void windowIconified(WindowEvent ev) {
                midlet.pauseApp();
            }

            @Override
            public void windowDeiconified(WindowEvent ev) {
                try {
                    midlet.startApp();
                } catch (java.io.IOException ex) {
                    throw new RuntimeException(ex);
                }
                Canvas c = current;
                if (c != null) {
                    c.showNotify();
                }
            }
        });
        view.setFocusable(true);
        view.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent ev) {
                int code = phoneKey(ev);
                Canvas c = current;
                if (code == 0 || c == null || held.containsKey(ev.getKeyCode())) {
                    return; // unmapped, no canvas, or an auto-repeat of a key already down
                }
                held.put(ev.getKeyCode(), code);
                c.keyPressed(code);
            }

            @Override
            public void keyReleased(KeyEvent ev) {
                Integer code = held.remove(ev.getKeyCode());
                Canvas c = current;
                if (code != null && c != null) {
                    c.keyReleased(code);
                }
            }
        });
        frame = w;
        w.setVisible(true);
        view.requestFocusInWindow();
    }

    /** Digits, '*' and '#' by their character; arrows -1..-4; Enter/space -5; F1 -6; F2/Escape -7; else 0. */
    private static int phoneKey(KeyEvent ev) {
        char ch = ev.getKeyChar();
        if (ch >= '0' && ch <= '9' || ch == '*' || ch == '#') {
            return ch;
        }
        switch (ev.getKeyCode()) {
            case KeyEvent.VK_UP: return -1;
            case KeyEvent.VK_DOWN: return -2;
            case KeyEvent.VK_LEFT: return -3;
            case KeyEvent.VK_RIGHT: return -4;
            case KeyEvent.VK_ENTER: case KeyEvent.VK_SPACE: return -5;
            case KeyEvent.VK_F1: return -6;
            case KeyEvent.VK_F2: case KeyEvent.VK_ESCAPE: return -7;
            default: return 0;
        }
    }

    /** Called by MIDlet.notifyDestroyed: disposes the window, if any. */
    public void close() {
        if (opened) {
            EventQueue.invokeLater(() -> frame.dispose());
        }
    }

    /** Called by MIDlet.notifyPaused: the current canvas gets hideNotify. */
    public void hide() {
        Canvas c = current;
        if (c != null) {
            c.hideNotify();
        }
    }
}
