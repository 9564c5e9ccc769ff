/*
 * Lets a test thread drive Swing windows. later, click and press post actions that may open modal
 * dialogs to the event thread and return a future. Meanwhile dialog and answer poll for each
 * dialog the action opens and press its buttons. Reads and writes of components go through edt or
 * onEdt, which block until the event thread has run them. SEEN remembers every dialog already
 * returned by dialog; disposeAll closes all windows and empties it between tests. All waits share
 * TIMEOUT_MS and fail with the titles and texts of the open dialogs.
 */
package de.bririvan.com_configurator.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives the configurator's windows under a display (Xvfb here): actions that open modal dialogs
 * run later on the event thread, while the test thread waits for each dialog and answers it with
 * the dialog's own buttons and fields.
 */
public final class GuiTestSupport {

    /**
     * Thirty seconds, the limit for await, dialog and until.
     */
    public static final long TIMEOUT_MS = 30_000;

    /**
     * Identity-based, so a dialog counts as seen by instance rather than by equals.
     */
    private static final Set<Window> SEEN = Collections.newSetFromMap(new IdentityHashMap<>());

    private GuiTestSupport() {
    }

    /** Runs c on the event thread and returns its result (only for code that opens no modal dialog). */
    public static <T> T edt(Callable<T> c) {
        // The result and any failure cross back from the event thread in atomic references. A
        // throwable from c is rethrown here, wrapped, so the test fails on its own thread;
        // invokeAndWait refuses to run when called from the event thread itself.
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(c.call());
                } catch (Throwable t) {
                    failure.set(t);
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (failure.get() != null) {
            throw new IllegalStateException(failure.get());
        }
        return result.get();
    }

    /**
     * Wraps the Runnable as a Callable returning null so it shares edt's blocking and failure
     * handling.
     */
    public static void onEdt(Runnable r) {
        edt(() -> {
            r.run();
            return null;
        });
    }

    /** Runs the action later on the event thread; the future ends when the action has returned. */
    public static CompletableFuture<Void> later(Runnable action) {
        // Returns at once; for an action that opens a modal dialog, done completes only after that
        // dialog closes, since run returns only then.
        CompletableFuture<Void> done = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            try {
                action.run();
                done.complete(null);
            } catch (Throwable t) {
                // The action's failure is kept for await to report.
                done.completeExceptionally(t);
            }
        });
        return done;
    }

    /** Clicks the button later on the event thread (its action may open modal dialogs). */
    public static CompletableFuture<Void> click(AbstractButton b) {
        return later(b::doClick);
    }

    public static void await(CompletableFuture<?> f) {
        try {
            // A timeout, an interrupt or the action's own exception all become an AssertionError
            // that names the still-open dialogs.
            f.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new AssertionError("action did not end; open dialogs: " + dialogTitles(), e);
        }
    }

    /** Waits for a dialog not answered before whose title contains titlePart (null: any). */
    public static JDialog dialog(String titlePart) {
        // Polls every 50 ms, scanning the windows on the event thread.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            JDialog d = edt(() -> {
                for (Window w : Window.getWindows()) {
                    // Skips dialogs already returned, hidden ones and undecorated ones;
                    // String.valueOf turns a null title into "null" instead of failing.
                    if (w instanceof JDialog jd && jd.isShowing() && !SEEN.contains(jd)
                            && (titlePart == null || String.valueOf(jd.getTitle()).contains(titlePart))
                            && !jd.isUndecorated()) {
                        return jd;
                    }
                }
                return null;
            });
            if (d != null) {
                // Marked as seen here, so the next call with the same title waits for a newer
                // dialog.
                SEEN.add(d);
                return d;
            }
            sleep(50);
        }
        throw new AssertionError("no dialog '" + titlePart + "' appeared; open dialogs: " + dialogTitles());
    }

    public static List<String> dialogTitles() {
        List<String> titles = new ArrayList<>();
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog jd && jd.isShowing()) {
                // Each entry is the title followed by the dialog's texts, for failure messages.
                titles.add(jd.getTitle() + " " + texts(jd));
            }
        }
        return titles;
    }

    /** The option pane's message texts (labels and text areas) of a dialog, for asserts. */
    public static String texts(Container c) {
        StringBuilder sb = new StringBuilder();
        // Visits all nested components depth first; each text is followed by a space.
        for (Component x : all(c, Component.class, y -> true)) {
            if (x instanceof javax.swing.JLabel l && l.getText() != null) {
                sb.append(l.getText()).append(' ');
            } else if (x instanceof javax.swing.JTextArea a) {
                sb.append(a.getText()).append(' ');
            }
        }
        return sb.toString();
    }

    /**
     * Answers an option pane dialog: fills its input field or chooses its list value (if input is
     * not null), then presses the button with the given index (0 = OK / Yes).
     */
    public static void answer(JDialog d, Object input, int button) {
        onEdt(() -> {
            // A combo box takes precedence over a text field, and only an editable text component
            // is filled.
            if (input != null) {
                JComboBox<?> combo = find(d, JComboBox.class, x -> true);
                if (combo != null) {
                    combo.setSelectedItem(input);
                } else {
                    find(d, JTextComponent.class, JTextComponent::isEditable).setText(input.toString());
                }
            }
        });
        JOptionPane pane = find(d, JOptionPane.class, x -> true);
        // Only buttons in the pane's button area count, so buttons inside the message are not
        // indexed; index 1 is the second button, such as Cancel.
        List<JButton> buttons = all(pane, JButton.class, b -> "OptionPane.buttonArea".equals(b.getParent().getName()));
        // The click is posted, not awaited, so the next dialog lookup waits for whatever it opens.
        click(buttons.get(button));
    }

    /** Waits for an option pane dialog with the title part and answers it. Returns its texts. */
    public static String answer(String titlePart, Object input, int button) {
        JDialog d = dialog(titlePart);
        // The texts are read before the click, while the dialog still shows them.
        String text = edt(() -> texts(d));
        answer(d, input, button);
        return text;
    }

    /** Clicks the button with the text (or the field name) in the window. */
    public static CompletableFuture<Void> press(Container c, String textOrField) {
        // The visible button text is tried first; only when nothing matches is the name taken as a
        // private field that holds the button.
        AbstractButton b = edt(() -> find(c, AbstractButton.class, x -> textOrField.equals(x.getText())));
        return click(b != null ? b : (AbstractButton) field(c, textOrField));
    }

    /** Sets a text field, spinner, combo box or check box held in the object's private field. */
    public static void set(Object owner, String fieldName, Object value) {
        Object c = field(owner, fieldName);
        onEdt(() -> {
            // The value must suit the component: a String for text, a Boolean for a check box, and
            // the item itself for a combo box.
            if (c instanceof JTextComponent t) {
                t.setText((String) value);
            } else if (c instanceof JSpinner s) {
                s.setValue(value);
            } else if (c instanceof JComboBox<?> cb) {
                cb.setSelectedItem(value);
            } else {
                ((AbstractButton) c).setSelected((Boolean) value);
            }
        });
    }

    public static <T> T find(Container c, Class<T> type, Predicate<T> p) {
        List<T> found = all(c, type, p);
        return found.isEmpty() ? null : found.get(0);
    }

    public static <T> List<T> all(Container c, Class<T> type, Predicate<T> p) {
        List<T> found = new ArrayList<>();
        // Checks each child and then its descendants, so results come in depth-first order and a
        // matching container is listed before the matches inside it.
        for (Component x : c.getComponents()) {
            if (type.isInstance(x) && p.test(type.cast(x))) {
                found.add(type.cast(x));
            }
            if (x instanceof Container cc) {
                found.addAll(all(cc, type, p));
            }
        }
        return found;
    }

    /** A private field of the object or of its classes. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        // Walks up from the runtime class; the first class that declares the name wins, so a
        // subclass field hides one of the same name higher up.
        for (Class<?> k = owner.getClass(); k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + owner.getClass());
    }

    /** Polls until the condition holds (checked on the event thread). */
    public static void until(Callable<Boolean> condition, String what) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            // Only Boolean.TRUE ends the wait; false or null keeps polling.
            if (Boolean.TRUE.equals(edt(condition))) {
                return;
            }
            sleep(50);
        }
        throw new AssertionError("timed out: " + what + "; open dialogs: " + dialogTitles());
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the sleep then ends early and the caller's loop goes
            // on.
            Thread.currentThread().interrupt();
        }
    }

    /** Closes every window left open. */
    public static void disposeAll() {
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
        // Emptied so the set holds no disposed windows from an earlier test.
        SEEN.clear();
    }
}
