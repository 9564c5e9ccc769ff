/*
 * Modal Swing dialog for browsing directories on an SFTP server and choosing one, starting from
 * the directory stored in the given SFTP module config. When the window opens, the start directory
 * is listed. Each listing starts or reuses the module's sessions, opens a fresh "sftp" channel,
 * changes into the path, puts the subdirectories into an observable list, and closes the channel.
 * Beans bindings tie the text field to the remoteDirPath property and the JList to that list, so
 * they update on their own. Double-click, Enter and F5 trigger new listings, closing the window
 * stops the sessions, and showDlg returns the path only after Select.
 */
package de.bririvan.com_configurator.gui;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import de.bririvan.com_configurator.util.BundleUtilComConfig;
import de.bririvan.com_manager.bo.modules.sftp.SFTPModule;
import de.bririvan.com_manager.bo.modules.sftp.SFTPModuleConfig;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.smartutils.bundle.BundleUtil;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;
import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.swingbinding.JListBinding;
import org.jdesktop.swingbinding.SwingBindings;

public class SftpBrowseDirectoryDialog extends javax.swing.JDialog
{
	private final static Logger LOG = LogManager.getLogger(SftpBrowseDirectoryDialog.class.getSimpleName());



	/**
	 * Blocks inside setVisible because the dialog is modal, and resumes once the Select or Cancel
	 * handler hides and disposes the window, or the user closes it.
	 */
	public static String showDlg(Dialog parent, SFTPModuleConfig config)
	{
		SftpBrowseDirectoryDialog dlg = new SftpBrowseDirectoryDialog(parent, config);
		dlg.setVisible(true);
		// Only the Select button sets confirmed, so Cancel and closing the window both make this
		// return null.
		return dlg.isConfirmed() ? dlg.getRemoteDirPath() : null;
	}



	/**
	 * Observable so the JListBinding sees every clear and add made by listRemoteFiles and redraws
	 * the JList without further calls.
	 */
	private final List<RemoteListElement> remoteList = ObservableCollections.observableList(new ArrayList<RemoteListElement>());
	private final SFTPModuleConfig config;
	/**
	 * Replaced with the server's working directory after each successful listing; the READ_WRITE
	 * binding also writes typed text into it, so it can hold an unverified path until Enter lists
	 * it.
	 */
	private String remoteDirPath = "";
	/**
	 * Stays null until the first listing builds it in startSession, so stopSession has nothing to
	 * stop before then.
	 */
	private SFTPModule sftpModule;
	private boolean confirmed;


	public SftpBrowseDirectoryDialog(Dialog parent, SFTPModuleConfig config)
	{
		super(parent, true);
		this.config = config;
		// A null config directory becomes "", which openSftpChannel treats as no cd, so the first
		// listing shows the server's default working directory.
		this.remoteDirPath = config.getSftp_directory() == null ? "" : config.getSftp_directory();

		// The components must exist before initBinding, because the bindings take
		// jTextFieldRemoteDir and jListRemote as their targets.
		initComponents();
		initBinding();
		super.setLocationRelativeTo(parent);
	}



	public String getRemoteDirPath()
	{
		return remoteDirPath;
	}



	public void setRemoteDirPath(String remoteDirPath)
	{
		String remoteDirPath1 = this.remoteDirPath;
		this.remoteDirPath = remoteDirPath;
		// The property change event is what makes the binding copy the new value into the text
		// field.
		firePropertyChange("remoteDirPath", remoteDirPath1, remoteDirPath);
	}



	public List<RemoteListElement> getRemoteList()
	{
		return remoteList;
	}



	public boolean isConfirmed()
	{
		return confirmed;
	}



	/**
	 * Runs from windowOpened for the first listing. On failure it stops the sessions so the next
	 * listing connects from scratch, shows an error dialog, and leaves the dialog open with an
	 * empty list.
	 */
	private void openConnection()
	{
		LOG.debug("openConnection()");

		try
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			listRemoteFiles(remoteDirPath);
		}
		catch (final Throwable t)
		{
			LOG.error("openConnection() - failed to open connection: " + t.getMessage(), t);

			try
			{
				stopSession();
			}
			catch (final Throwable t2)
			{
				LOG.error("openConnection() - failed to stop session: " + t2.getMessage(), t2);
			}

			BundleUtil.showExceptionDialog(this, BundleUtilComConfig.getString("SftpBrowseDirectoryDialog.Error.OpenConnectionFailed.text"), t);
		}
		finally
		{
			setCursor(Cursor.getDefaultCursor());
		}
	}



	private void startSession() throws Exception
	{
		// The module is built once. Its sessions are started again whenever they are not connected
		// (first use, or after a failure stopped them); connected ones are reused, and every
		// listing opens just a new channel.
		if (sftpModule == null)
		{
			sftpModule = new SFTPModule(RequestHandler.UNKNOWN_MODULE_ID, config);
			sftpModule.init(false);
		}
		sftpModule.startJumpHostSession();
		sftpModule.startSession();
	}



	/**
	 * Leaves the returned channel connected and already in the requested directory; the caller
	 * must close it.
	 */
	private ChannelSftp openSftpChannel(String path) throws Exception
	{
		LOG.debug("openSftpChannel(" + path + ")");
		startSession();

		ChannelSftp sftpChannel = (ChannelSftp) sftpModule.getSession().openChannel("sftp");
		try
		{
			// Waits at most 30000 ms for the channel to connect.
			sftpChannel.connect(30000);

			if ((path != null) && !path.isEmpty())
			{
				LOG.debug("openSftpChannel(...) - cd: " + path);
				sftpChannel.cd(path);
			}
			return sftpChannel;
		}
		catch (SftpException e)
		{
			// The caller's finally only gets the channel after this method returns, so a failed cd
			// (for example a path that does not exist) must close the channel here before the
			// exception travels on.
			closeSftpChannel(sftpChannel);
			throw e;
		}
	}



	/**
	 * Accepts null and already closed channels and only logs its own failures, so it can run in a
	 * finally block without hiding the listing's exception.
	 */
	private void closeSftpChannel(ChannelSftp sftpChannel)
	{
		try
		{
			if ((sftpChannel != null) && sftpChannel.isConnected())
			{
				sftpChannel.exit();
			}
		}
		catch (final Throwable t)
		{
			LOG.error("closeSftpChannel(...) - failed to exit channel: " + t.getMessage(), t);
		}
	}



	private void stopSession() throws JSchException
	{
		if (sftpModule != null)
		{
			sftpModule.stopSessions();
		}
	}



	/**
	 * Called once the window has closed; failures are only logged because nothing is left to show
	 * a dialog on.
	 */
	private void closeConnection()
	{
		LOG.debug("closeConnection()");

		try
		{
			stopSession();
		}
		catch (final Throwable t2)
		{
			LOG.error("closeConnection() - failed to stop session: " + t2.getMessage(), t2);
		}
	}



	/**
	 * Posts the listing to the event queue with invokeLater instead of running it right away.
	 * Unlike setRemoteDir, a failure here is only logged: no dialog, and the sessions are not
	 * stopped.
	 */
	private void updateRemoteFileList(final String path)
	{
		SwingUtilities.invokeLater(() -> {
			try
			{
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				listRemoteFiles(path);
			}
			catch (final Throwable t)
			{
				LOG.error("updateRemoteFileList(...) - failed to update list for path '" + path + "': " + t.getMessage(),
						t);
			}
			finally
			{
				setCursor(Cursor.getDefaultCursor());
			}
		});
	}



	/**
	 * Synchronous listing for Enter and double-click; the error handling matches openConnection
	 * except for the message text.
	 */
	private void setRemoteDir(String path)
	{
		LOG.debug("setRemoteDir(" + path + ")");

		try
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			listRemoteFiles(path);
		}
		catch (final Throwable t)
		{
			LOG.error("setRemoteDir(...) - failed to open connection: " + t.getMessage(), t);

			try
			{
				stopSession();
			}
			catch (final Throwable t2)
			{
				LOG.error("setRemoteDir(...) - failed to stop session: " + t2.getMessage(), t2);
			}

			BundleUtil.showExceptionDialog(this, BundleUtilComConfig.getString("SftpBrowseDirectoryDialog.Error.ListRemoteFilesFailed.text"), t);
		}
		finally
		{
			setCursor(Cursor.getDefaultCursor());
		}
	}



	@SuppressWarnings("unchecked")
	private void listRemoteFiles(String path) throws Exception
	{
		LOG.debug("listRemoteFiles(" + path + ")");
		// Cleared before connecting, so after a failed listing the list is empty while
		// remoteDirPath still holds the path that was requested.
		remoteList.clear();
		ChannelSftp sftpChannel = null;
		try
		{
			sftpChannel = openSftpChannel(path);
			// The server's pwd yields the resolved directory, so a path such as "/home/u/.." ends
			// up as "/home" in the text field.
			String currDir = sftpChannel.pwd();
			LOG.debug("listRemoteFiles(...) - working directory is set to: " + currDir);

			for (Enumeration<ChannelSftp.LsEntry> ls = sftpChannel.ls(currDir).elements(); ls.hasMoreElements();)
			{
				Object o = ls.nextElement();
				if (o instanceof ChannelSftp.LsEntry e)
				{
					// The server's own "." and ".." entries are dropped because a synthetic ".."
					// entry is inserted at the top once the loop is done.
					if (e.getFilename().equals(".") || e.getFilename().equals(".."))
						continue;
					// Only directories are listed, so every entry the user can double-click leads
					// to another listing.
					if (e.getAttrs().isDir())
					{
						LOG.trace(
								"listRemoteFiles(...) - adding to list: " + e.getFilename() + " /// " + e.getLongname());
						remoteList.add(new RemoteListElement(e.getFilename(), currDir, e));
					}
				}
			}
			// Inserted at index 0 after the loop so it always comes first; its null LsEntry makes
			// isDir true, so double-clicking it lists currDir + "/..", i.e. the parent.
			remoteList.add(0, new RemoteListElement("..", currDir, null));
			// Reached only after a successful ls, so the text field shows only directories that
			// were actually listed.
			setRemoteDirPath(currDir);
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			closeSftpChannel(sftpChannel);
		}
	}



	/**
	 * locationToIndex returns the nearest cell even for a click in the empty area below the last
	 * row, so the cell bounds check makes such clicks return -1.
	 */
	private int listItemClicked(JList list, MouseEvent evt)
	{
		int index = list.locationToIndex(evt.getPoint());
		if ((index < 0) || (index > list.getModel().getSize())
				|| !list.getCellBounds(index, index).contains(evt.getPoint()))
			return -1;
		return index;
	}



	private void initBinding()
	{
		BindingGroup binding = new BindingGroup();

		// READ_WRITE in both directions: typing updates remoteDirPath, and setRemoteDirPath
		// updates the field.
		Binding b = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this,
				ELProperty.create("${remoteDirPath}"), jTextFieldRemoteDir, BeanProperty.create("text"));
		binding.addBinding(b);

		// The JList shows each element through its toString, i.e. its title.
		JListBinding jListBinding = SwingBindings.createJListBinding(AutoBinding.UpdateStrategy.READ_WRITE, remoteList, jListRemote);
		binding.addBinding(jListBinding);

		binding.bind();
	}



	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents()
	{
		jTextFieldRemoteDir = new javax.swing.JTextField();
		jScrollPaneRemote = new javax.swing.JScrollPane();
		jListRemote = new javax.swing.JList<>();
		jButtonSelect = new javax.swing.JButton();
		jButtonCancel = new javax.swing.JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("de/bririvan/com_configurator/res/ConfigBundle"); // NOI18N
		setTitle(bundle.getString("SftpBrowseDirectoryDialog.Title.text")); // NOI18N
		addWindowListener(new java.awt.event.WindowAdapter()
		{
			public void windowClosed(java.awt.event.WindowEvent evt)
			{
				formWindowClosed(evt);
			}

			public void windowOpened(java.awt.event.WindowEvent evt)
			{
				formWindowOpened(evt);
			}
		});

		jTextFieldRemoteDir.addKeyListener(new java.awt.event.KeyAdapter()
		{
			public void keyPressed(java.awt.event.KeyEvent evt)
			{
				jTextFieldRemoteDirKeyPressed(evt);
			}
		});

		jListRemote.addMouseListener(new java.awt.event.MouseAdapter()
		{
			public void mouseClicked(java.awt.event.MouseEvent evt)
			{
				jListRemoteMouseClicked(evt);
			}
		});
		jListRemote.addKeyListener(new java.awt.event.KeyAdapter()
		{
			public void keyPressed(java.awt.event.KeyEvent evt)
			{
				jListRemoteKeyPressed(evt);
			}
		});
		jScrollPaneRemote.setViewportView(jListRemote);

		jButtonSelect.setText(bundle.getString("SftpBrowseDirectoryDialog.jButtonAccept.text")); // NOI18N
		jButtonSelect.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jButtonSelectActionPerformed(evt);
			}
		});

		jButtonCancel.setText(bundle.getString("SftpBrowseDirectoryDialog.jButtonCancel.text")); // NOI18N
		jButtonCancel.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jButtonCancelActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addGroup(layout.createSequentialGroup()
										.addComponent(jButtonSelect)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED,
												javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(jButtonCancel))
								.addComponent(jScrollPaneRemote, javax.swing.GroupLayout.DEFAULT_SIZE, 348,
										Short.MAX_VALUE)
								.addComponent(jTextFieldRemoteDir))
						.addContainerGap())
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jTextFieldRemoteDir, javax.swing.GroupLayout.PREFERRED_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jScrollPaneRemote, javax.swing.GroupLayout.DEFAULT_SIZE, 320, Short.MAX_VALUE)
						.addGap(18, 18, 18)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(jButtonSelect)
								.addComponent(jButtonCancel))
						.addContainerGap())
				);

		pack();
	}// </editor-fold>//GEN-END:initComponents



	private void jTextFieldRemoteDirKeyPressed(java.awt.event.KeyEvent evt)//GEN-FIRST:event_jTextFieldRemoteDirKeyPressed
	{
		// Enter lists whatever path is in the field; the binding has already copied the text into
		// remoteDirPath.
		if (evt.getKeyCode() == KeyEvent.VK_ENTER)
		{
			setRemoteDir(getRemoteDirPath());
		}
	}//GEN-LAST:event_jTextFieldRemoteDirKeyPressed



	private void jListRemoteMouseClicked(java.awt.event.MouseEvent evt)//GEN-FIRST:event_jListRemoteMouseClicked
	{
		try
		{
			int index = listItemClicked(jListRemote, evt);
			if ((evt.getClickCount() == 2) && (evt.getButton() == MouseEvent.BUTTON1)) // Double-click
			{
				// Takes the element from the list's current selection, which the first click of
				// the double-click has set.
				RemoteListElement clickedElement = remoteList.get(jListRemote.getSelectedIndex());
				if (clickedElement == null)
				{
					jListRemote.clearSelection();
				}
				else
				{
					if (!clickedElement.isFile())
					{
						String dir = clickedElement.getDir();
						// Adds a separator only when one is missing: "/home" with "u" gives
						// "/home/u", while "/" with "u" gives "/u" rather than "//u".
						dir = (!dir.endsWith("/") && !dir.equals("/")) ? dir + "/" : dir;
						setRemoteDir(dir + clickedElement.getTitle());
					}
				}
			}
			else if ((sftpModule.getSession() != null) && (evt.getButton() == MouseEvent.BUTTON3)) // Right-click
			{
				if (index < 0)
				{
					jListRemote.clearSelection();
				}
				else
				{
					if ((jListRemote.getSelectedIndices() != null) && (jListRemote.getSelectedIndices().length <= 1))
						jListRemote.setSelectedIndex(index);
				}
			}
		}
		catch (final Throwable t)
		{
			LOG.error("jListRemoteMouseClicked() - : " + t.getMessage(), t);
			BundleUtil.showExceptionDialog(this, t);
		}
		finally
		{
			setCursor(Cursor.getDefaultCursor());
		}
	}//GEN-LAST:event_jListRemoteMouseClicked



	private void jListRemoteKeyPressed(java.awt.event.KeyEvent evt)//GEN-FIRST:event_jListRemoteKeyPressed
	{
		try
		{
			switch (evt.getKeyCode())
			{
			case KeyEvent.VK_F5:
				// F5 refreshes only while the session is connected, so it does not reconnect after
				// a failure has stopped the sessions.
				if ((sftpModule.getSession() != null) && sftpModule.getSession().isConnected())
					updateRemoteFileList(getRemoteDirPath());
				break;
			default:
				break;
			}
		}
		catch (final Throwable t)
		{
			LOG.error("jListRemoteMouseClicked() - : " + t.getMessage(), t);
			BundleUtil.showExceptionDialog(this, t);
		}
		finally
		{
			setCursor(Cursor.getDefaultCursor());
		}
	}//GEN-LAST:event_jListRemoteKeyPressed



	private void jButtonSelectActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonSelectActionPerformed
	{//GEN-HEADEREND:event_jButtonSelectActionPerformed
		// Set before dispose so that showDlg, which returns once the window is hidden, sees the
		// confirmation.
		this.confirmed = true;
		setVisible(false);
		dispose();
	}//GEN-LAST:event_jButtonSelectActionPerformed



	private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonCancelActionPerformed
	{//GEN-HEADEREND:event_jButtonCancelActionPerformed
		// Leaves confirmed false, so showDlg returns null.
		setVisible(false);
		dispose();
	}//GEN-LAST:event_jButtonCancelActionPerformed



	/**
	 * Fired by dispose from either button and by closing the window, since the default close
	 * operation disposes it; this is where the sessions are stopped.
	 */
	private void formWindowClosed(java.awt.event.WindowEvent evt)//GEN-FIRST:event_formWindowClosed
	{//GEN-HEADEREND:event_formWindowClosed
		closeConnection();
	}//GEN-LAST:event_formWindowClosed



	/**
	 * Runs once the window is shown, so the wait cursor and any error dialog appear on the visible
	 * dialog.
	 */
	private void formWindowOpened(java.awt.event.WindowEvent evt)//GEN-FIRST:event_formWindowOpened
	{//GEN-HEADEREND:event_formWindowOpened
		openConnection();
	}//GEN-LAST:event_formWindowOpened
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton jButtonCancel;
	private javax.swing.JButton jButtonSelect;
	private javax.swing.JList<String> jListRemote;
	private javax.swing.JScrollPane jScrollPaneRemote;
	private javax.swing.JTextField jTextFieldRemoteDir;
	// End of variables declaration//GEN-END:variables

	public class RemoteListElement implements Comparable<RemoteListElement>
	{
		/**
		 * The server's file name, or ".." for the synthetic parent entry.
		 */
		private final String title;
		/**
		 * The resolved directory the element was listed in; the double-click handler joins it with
		 * the title to build the next path.
		 */
		private final String dir;
		/**
		 * Null only for the synthetic ".." entry.
		 */
		private final LsEntry lsEntry;



		public RemoteListElement(String title, String dir, LsEntry lsEntry)
		{
			this.title = title;
			this.dir = dir;
			this.lsEntry = lsEntry;
		}



		public String getTitle()
		{
			return title;
		}



		public String getDir()
		{
			return dir;
		}



		public boolean isDir()
		{
			// A null entry counts as a directory so that ".." can be navigated like any listed
			// directory.
			return (lsEntry == null) || lsEntry.getAttrs().isDir();
		}



		public boolean isFile()
		{
			return !isDir();
		}



		public LsEntry getLsEntry()
		{
			return this.lsEntry;
		}



		@Override
		public int compareTo(RemoteListElement e)
		{
			return compare(this.lsEntry, e.lsEntry);
		}



		/**
		 * Elements with a null entry come first: if le2 is null the result is 1, otherwise a null
		 * le1 gives -1. Directories sort before files, and two of the same kind compare by file
		 * name; for example, directory "b" against file "a" hits the !le2.isDir case and returns
		 * -1.
		 */
		private int compare(LsEntry le1, LsEntry le2)
		{
			if (le2 == null)
				return 1;
			if (le1 == null)
				return -1;
			if (le1.getAttrs().isDir() && le2.getAttrs().isDir())
				return le1.getFilename().compareTo(le2.getFilename());
			if (!le1.getAttrs().isDir() && !le2.getAttrs().isDir())
				return le1.getFilename().compareTo(le2.getFilename());
			if (!le2.getAttrs().isDir())
				return -1;
			return 1;
		}



		@Override
		public String toString()
		{
			// Used by the JList binding as the visible row text.
			return this.title;
		}
	}
}
