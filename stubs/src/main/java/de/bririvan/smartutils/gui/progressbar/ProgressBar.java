/* Stand-in for the maker's utility library (not available): a wait indicator shown while a task
 * runs. */
package de.bririvan.smartutils.gui.progressbar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog.ModalityType;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The panel of a modal, undecorated dialog that is shown while {@link #showBar(Runnable)} runs
 * its task. While the dialog is up, the bar serves as parent for message dialogs of the task.
 */
public class ProgressBar extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final Component parent;
	private final AtomicBoolean running = new AtomicBoolean();

	protected ProgressBar(Component parent, JComponent indicator)
	{
		super(new BorderLayout());
		this.parent = parent;
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
				BorderFactory.createEmptyBorder(12, 12, 12, 12)));
		add(indicator, BorderLayout.CENTER);
	}

	/**
	 * @param parent the component the dialog is centred on and whose window it blocks
	 */
	public static ProgressBar createInstance(Component parent)
	{
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		return new ProgressBar(parent, bar);
	}

	/**
	 * Runs the task while the wait dialog is shown and returns when the task has ended. When
	 * called on the event thread, the task runs on a worker thread and the modal dialog keeps the
	 * event thread responsive; from any other thread the task runs on that thread. Headless, or
	 * when called again from within a running task, the task just runs. A RuntimeException or
	 * Error of the task is thrown on after the dialog is closed.
	 */
	public void showBar(Runnable task)
	{
		if (GraphicsEnvironment.isHeadless() || !running.compareAndSet(false, true)) {
			task.run();
			return;
		}
		final AtomicReference<Throwable> failure = new AtomicReference<>();
		try {
			if (SwingUtilities.isEventDispatchThread()) {
				final JDialog dialog = createDialog();
				Thread worker = new Thread(() -> {
					try {
						task.run();
					} catch (Throwable t) {
						failure.set(t);
					} finally {
						// processed by the modal loop of setVisible(true) below
						SwingUtilities.invokeLater(() -> close(dialog));
					}
				}, "ProgressBar-task");
				worker.start();
				dialog.setVisible(true);
			} else {
				final JDialog[] dialog = new JDialog[1];
				SwingUtilities.invokeLater(() -> {
					dialog[0] = createDialog();
					dialog[0].setVisible(true);
				});
				try {
					task.run();
				} catch (Throwable t) {
					failure.set(t);
				} finally {
					// queued behind the showing event, so it runs inside its modal loop
					SwingUtilities.invokeLater(() -> close(dialog[0]));
				}
			}
		} finally {
			running.set(false);
		}

		Throwable t = failure.get();
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}
		if (t instanceof Error) {
			throw (Error) t;
		}
		if (t != null) {
			throw new RuntimeException(t);
		}
	}

	private JDialog createDialog()
	{
		Window owner = parent == null ? null
				: (parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent));
		JDialog dialog = new JDialog(owner, ModalityType.APPLICATION_MODAL);
		dialog.setUndecorated(true);
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.getContentPane().add(this);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		return dialog;
	}

	private void close(JDialog dialog)
	{
		if (dialog != null) {
			dialog.setVisible(false);
			dialog.dispose();
			dialog.getContentPane().remove(this);
		}
	}
}
