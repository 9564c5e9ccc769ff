/*
 * Modal Swing dialog for browsing directories on an FTP server and picking one, starting from the
 * directory in the given FTPModuleConfig. Opening the window connects and lists that directory,
 * and closing it disconnects. A text field and a JList are bound through Beans Binding to
 * remoteDirPath and remoteList, and listRemoteFiles is the one routine that refills the list and
 * then updates remoteDirPath. Enter in the field or a double-click on a folder navigates, and F5
 * re-lists the current path. Select marks the dialog confirmed, so showDlg returns the chosen
 * path; any other close returns null.
 */
package de.bririvan.com_configurator.gui;

import de.bririvan.com_configurator.util.BundleUtilComConfig;
import de.bririvan.com_manager.bo.modules.ftp.FTPModule;
import de.bririvan.com_manager.bo.modules.ftp.FTPModuleConfig;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.smartutils.bundle.BundleUtil;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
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

public class FtpBrowseDirectoryDialog extends JDialog {
	
	private final static Logger LOG = LogManager.getLogger(FtpBrowseDirectoryDialog.class.getSimpleName());
	
	/**
	 * The constructor makes the dialog modal, so setVisible(true) blocks until the dialog is
	 * hidden. Only the Select button sets confirmed, so Cancel or closing the window yields null.
	 */
	public static String showDlg(Dialog parent, FTPModuleConfig config) {
		FtpBrowseDirectoryDialog dlg = new FtpBrowseDirectoryDialog(parent, config);
		dlg.setVisible(true);
		return dlg.isConfirmed() ? dlg.getRemoteDirPath() : null;
	}

	/**
	 * An observable list lets the JList binding see clear() and add() calls. After a successful
	 * listing, index 0 holds the ".." entry; a failed listing leaves the list empty because it is
	 * cleared first.
	 */
	private final List<RemoteListElement> remoteList = ObservableCollections.observableList(new ArrayList<RemoteListElement>());
	private final FTPModuleConfig config;
	/**
	 * This is bound READ_WRITE to the text field, so typed text lands here before Enter triggers
	 * navigation.
	 */
	private String remoteDirPath = "";
	/**
	 * Created lazily by connect() and kept for the dialog's lifetime, even after disconnecting.
	 */
	private FTPModule ftpModule;
	private boolean confirmed;
		
	private javax.swing.JButton jButtonCancel;
	private javax.swing.JButton jButtonSelect;
	private javax.swing.JList<String> jListRemote;
	private javax.swing.JScrollPane jScrollPaneRemote;
	private javax.swing.JTextField jTextFieldRemoteDir;

	
	public FtpBrowseDirectoryDialog(Dialog parent, FTPModuleConfig config) {
		super(parent, true);
		
		this.config = config;
		// A null directory becomes "", which listRemoteFiles treats as "no cwd, list where the
		// session already is".
		this.remoteDirPath = (config.getFtp_directory() == null ? "" : config.getFtp_directory());
		// The components must exist before initBinding refers to them.
		initComponents();
		initBinding();
		super.setLocationRelativeTo(parent);
	}

	public String getRemoteDirPath() {
		return remoteDirPath;
	}
	
	public void setRemoteDirPath(String remoteDirPath) {
		String previousRemoteDirPath = this.remoteDirPath;
		this.remoteDirPath = remoteDirPath;
		// The property name must match "${remoteDirPath}" in initBinding so the new value reaches
		// the text field.
		firePropertyChange("remoteDirPath", previousRemoteDirPath, remoteDirPath);
	}
	
	public List<RemoteListElement> getRemoteList() {
		return remoteList;
	}
	
	public boolean isConfirmed() {
		return confirmed;
	}

	/**
	 * Runs from windowOpened. On failure it disconnects and shows an error, but the dialog stays
	 * open so the user can edit the path and press Enter.
	 */
	private void openConnection() {
		LOG.debug("openConnection()"); //$NON-NLS-1$
		
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			listRemoteFiles(remoteDirPath);
		} catch (Throwable t) {
			LOG.error("openConnection() - failed to open connection: " + t.getMessage(), t); //$NON-NLS-1$
			
			try {
				stopSession();
			} catch (Throwable t0){
				LOG.error("openConnection() - failed to stop session: " + t0.getMessage(), t0); //$NON-NLS-1$
			}
			
			BundleUtil.showExceptionDialog(this, BundleUtilComConfig.getString("FtpBrowseDirectoryDialog.Error.OpenConnectionFailed.text"), t); //$NON-NLS-1$
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
	}
	
	/**
	 * Only the first call creates the module. It connects again whenever its client is not
	 * connected (first use, or after a failure stopped the session); a connected one is reused.
	 */
	private void connect() throws Exception {
		if (ftpModule == null) {
			// create module instance
			ftpModule = new FTPModule(RequestHandler.UNKNOWN_MODULE_ID, config);
			ftpModule.init(false);
		}
		if (!ftpModule.getClient().isConnected()) {
			// connect to ftp server
			ftpModule.connect(null, false);
		}
	}
	
	/**
	 * Does nothing if no module was created yet. The module itself is kept, so the next connect()
	 * reconnects the same instance.
	 */
	private void stopSession() throws Exception {
		// close session to ftp server
		if (ftpModule != null) {
			ftpModule.disconnect();
		}
	}
	
	private void closeConnection() {
		LOG.debug("closeConnection()"); //$NON-NLS-1$
		
		try {
			stopSession();
		} catch (Throwable t0){
			LOG.error("closeConnection() - failed to stop session: " + t0.getMessage(), t0); //$NON-NLS-1$
		}
	}
	
	/**
	 * Listing is deferred with invokeLater. Unlike setRemoteDir, failures here are only logged: no
	 * disconnect and no error dialog.
	 */
	private void updateRemoteFileList(String path) {
		SwingUtilities.invokeLater(() -> {
			try {
				FtpBrowseDirectoryDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				listRemoteFiles(path);
			} catch (Throwable t) {
				LOG.error("updateRemoteFileList(...) - failed to update list for path '" + path + "': " + t.getMessage(), t); //$NON-NLS-1$ //$NON-NLS-2$
			} finally {
				FtpBrowseDirectoryDialog.this.setCursor(Cursor.getDefaultCursor());
			}
		});
	}
	
	/**
	 * Shared by Enter in the text field and double-click navigation. It handles errors like
	 * openConnection, but with the list-failure message.
	 */
	private void setRemoteDir(String path) {
		LOG.debug("setRemoteDir(" + path + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			listRemoteFiles(path);
		} catch (Throwable t) {
			LOG.error("setRemoteDir(...) - failed to open connection: " + t.getMessage(), t); //$NON-NLS-1$
			
			try {
				stopSession();
			} catch (Throwable t0) {
				LOG.error("setRemoteDir(...) - failed to stop session: " + t0.getMessage(), t0); //$NON-NLS-1$
			}
			
			BundleUtil.showExceptionDialog(this,  BundleUtilComConfig.getString("FtpBrowseDirectoryDialog.Error.ListRemoteFilesFailed.text"), t); //$NON-NLS-1$
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Example: for path "/pub/data", cwd is followed by pwd. A reply of 257 "/pub/data" has quotes
	 * at index 4 and 14, so currDir becomes "/pub/data". The reported directory, not the typed
	 * path, is what remoteDirPath ends up holding.
	 */
	private void listRemoteFiles(String path) throws Exception {
		LOG.debug("listRemoteFiles(" + path + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		
		remoteList.clear();
		try {
			connect();

			FTPClient ftpClient = ftpModule.getClient();
			
			String currDir = null;

			// check if path is set and navigate there
			if (!path.isEmpty()) {
				ftpClient.cwd(path);
				
				// get current working dir from server
				int reply = ftpClient.pwd();
				if (FTPReply.isPositiveCompletion(reply)) {
					String replyString = ftpClient.getReplyString();
					
					int startQuote = replyString.indexOf("\""); //$NON-NLS-1$
					int endQuote = replyString.lastIndexOf("\""); //$NON-NLS-1$
					
					// This needs two distinct quote positions, and the first may not sit at index
					// 0. Otherwise currDir stays null and falls back to "".
					if (startQuote > 0 && endQuote > 0 && startQuote != endQuote) {
						currDir = replyString.substring(startQuote+1, endQuote);
					}
				} 
			}
			if (currDir == null) {
				currDir = ""; //$NON-NLS-1$
			}
			
			LOG.debug("listRemoteFiles(...) - working directory is set to: " + currDir); //$NON-NLS-1$
			
			FTPFile[] entries = ftpClient.listDirectories(currDir);
			if (entries != null) {
				for (FTPFile f : entries) {
					// Only subdirectories are kept. The "." and ".." entries from the server are
					// dropped because a synthetic ".." is added below.
					if (! (f.getName().equals(".") || f.getName().equals("..") || f.isFile())) { //$NON-NLS-1$ //$NON-NLS-2$
						LOG.trace("listRemoteFiles(...) - adding to list: " + f.getName() + " /// " + f.getRawListing()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						remoteList.add(new RemoteListElement(f.getName(), currDir, f));
					}
				}				
			}

			// Inserted after the loop so it always sits at index 0. Its null FTPFile makes isDir()
			// true, so a double-click navigates to currDir plus "/..".
			remoteList.add(0,  new RemoteListElement(".." , currDir, null)); //$NON-NLS-1$
			
			// Set last, so the field changes only after the listing succeeded; this fires the
			// change that updates the text field.
			setRemoteDirPath(currDir);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * locationToIndex returns the nearest cell even for clicks in empty space below the items. The
	 * cell-bounds test turns those clicks into -1.
	 */
	private int listItemClicked(JList list, MouseEvent evt) {
		// check if list item is clicked
		int index = list.locationToIndex(evt.getPoint());
		
		if ((index >= 0 
				&& (index <= list.getModel().getSize())
				&& list.getCellBounds(index, index).contains(evt.getPoint()))) {
			return index;
		}
		return -1;
	}
	
	private void initBinding() {
		BindingGroup bindingGroup = new BindingGroup();
		
		// READ_WRITE means edits in the field are written back through setRemoteDirPath.
		Binding binding = 
				Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, 
										   this, 
										   ELProperty.create("${remoteDirPath}"),  //$NON-NLS-1$
										   jTextFieldRemoteDir, 
										   BeanProperty.create("text") //$NON-NLS-1$
					);
		bindingGroup.addBinding(binding);

		// The JList shows each element through toString(), which is its title.
		JListBinding jListBinding = 
				SwingBindings.createJListBinding(AutoBinding.UpdateStrategy.READ_WRITE, 
												 remoteList, 
												 jListRemote
				);
		bindingGroup.addBinding(jListBinding);

		bindingGroup.bind();
	}
	
	private void initComponents() {
	
	
		jTextFieldRemoteDir = new javax.swing.JTextField();
		jScrollPaneRemote = new javax.swing.JScrollPane();
		jListRemote = new javax.swing.JList<String>();
		jButtonSelect = new javax.swing.JButton();
		jButtonCancel = new javax.swing.JButton();

		// DISPOSE_ON_CLOSE ensures that closing through the window frame also fires windowClosed,
		// and therefore closeConnection.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("de/bririvan/com_configurator/res/ConfigBundle"); //$NON-NLS-1$
		setTitle(bundle.getString("FtpBrowseDirectoryDialog.Title.text")); //$NON-NLS-1$
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosed(java.awt.event.WindowEvent evt) {
				formWindowClosed(evt);
			}

			public void windowOpened(java.awt.event.WindowEvent evt) {
				formWindowOpened(evt);
			}
		});

		jTextFieldRemoteDir.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyPressed(java.awt.event.KeyEvent evt) {
				jTextFieldRemoteDirKeyPressed(evt);
			}
		});

		jListRemote.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				jListRemoteMouseClicked(evt);
			}
		});
		jListRemote.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyPressed(java.awt.event.KeyEvent evt) {
				jListRemoteKeyPressed(evt);
			}
		});
		jScrollPaneRemote.setViewportView(jListRemote);

		jButtonSelect.setText(bundle.getString("FtpBrowseDirectoryDialog.jButtonAccept.text")); //$NON-NLS-1$
		jButtonSelect.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonSelectActionPerformed(evt);
			}
		});

		jButtonCancel.setText(bundle.getString("FtpBrowseDirectoryDialog.jButtonCancel.text")); //$NON-NLS-1$
		jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonCancelActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup().addContainerGap()
								.addGroup(
										layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
												.addGroup(
														layout.createSequentialGroup()
																.addComponent(jButtonSelect)
																.addPreferredGap(
																		javax.swing.LayoutStyle.ComponentPlacement.RELATED,
																		javax.swing.GroupLayout.DEFAULT_SIZE,
																		Short.MAX_VALUE)
																.addComponent(jButtonCancel))
												.addComponent(jScrollPaneRemote,
														javax.swing.GroupLayout.DEFAULT_SIZE,
														348, Short.MAX_VALUE)
												.addComponent(jTextFieldRemoteDir))
								.addContainerGap()));
		layout.setVerticalGroup(layout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup().addContainerGap()
								.addComponent(jTextFieldRemoteDir,
										javax.swing.GroupLayout.PREFERRED_SIZE,
										javax.swing.GroupLayout.DEFAULT_SIZE,
										javax.swing.GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jScrollPaneRemote,
										javax.swing.GroupLayout.DEFAULT_SIZE,
										320, Short.MAX_VALUE)
								.addGap(18, 18, 18)
								.addGroup(
										layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
												.addComponent(jButtonSelect)
												.addComponent(jButtonCancel))
								.addContainerGap()));

		pack();
	}

	private void jTextFieldRemoteDirKeyPressed(java.awt.event.KeyEvent evt) {
		if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
			setRemoteDir(getRemoteDirPath());
		}
	}

	private void jListRemoteMouseClicked(java.awt.event.MouseEvent evt) {
		try {
			int index = listItemClicked(jListRemote, evt);
						
			// Navigation uses the current selection, which the first click of the double-click has
			// set. Example: dir "/pub" and title "data" give "/pub/data"; dir "" gives just
			// "data"; dir "/" gives "/data".
			if (evt.getClickCount() == 2 && evt.getButton() == MouseEvent.BUTTON1) {
				// get selection
				RemoteListElement clickedElement = remoteList.get(jListRemote.getSelectedIndex());

				if (clickedElement == null) {
					jListRemote.clearSelection();
				} else if (! clickedElement.isFile()) {
					// navigate into sub folder
					String dir = clickedElement.getDir();
					// A separator is appended only when dir is non-empty and does not already end
					// with "/".
					if (! dir.isEmpty() && ! (dir.endsWith("/") || dir.equals("/"))) { //$NON-NLS-1$ //$NON-NLS-2$
						dir += "/"; //$NON-NLS-1$
					}

					setRemoteDir(dir + clickedElement.getTitle());
				} 
			}  else if (ftpModule.getClient() != null && 
					(evt.getButton() == MouseEvent.BUTTON3)) {
				// right mouse button clicked
				// save selection
				if (index < 0) {
					jListRemote.clearSelection();
				} else {
					if (jListRemote.getSelectedIndices() != null
							&& jListRemote.getSelectedIndices().length <= 1) {
						// just select the pressed item
						jListRemote.setSelectedIndex(index);
					}
				}
			}
		} catch (Throwable t) {
			LOG.error("jListRemoteMouseClicked() - : " + t.getMessage(), t); //$NON-NLS-1$
			BundleUtil.showExceptionDialog(this, t);
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
	}

	private void jListRemoteKeyPressed(java.awt.event.KeyEvent evt) {
		try {

			switch (evt.getKeyCode()) {
			case KeyEvent.VK_F5:
				// A refresh happens only while the session is connected; it re-lists the path
				// currently shown.
				if (ftpModule.getClient() != null && ftpModule.getClient().isConnected()) {
					updateRemoteFileList(getRemoteDirPath());
				}
				break;
			}
			
		} catch (Throwable t) {
			LOG.error("jListRemoteMouseClicked() - : " + t.getMessage(), t); //$NON-NLS-1$
			BundleUtil.showExceptionDialog(this,  t);
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
	}

	private void jButtonSelectActionPerformed(java.awt.event.ActionEvent evt) {
		// Set before hiding, because showDlg resumes as soon as the dialog is hidden and reads
		// this flag. dispose() then triggers windowClosed and the disconnect.
		confirmed = true;
		setVisible(false);
		dispose();
	}

	private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {
		setVisible(false);
		dispose();
	}

	private void formWindowClosed(java.awt.event.WindowEvent evt) {
		closeConnection();
	}

	private void formWindowOpened(java.awt.event.WindowEvent evt) {
		openConnection();
	}

	/**
	 * A list row: title is the shown name, dir is the directory it was listed from, and lsEntry is
	 * null only for the synthetic ".." row.
	 */
	public class RemoteListElement implements Comparable<RemoteListElement> {
		private final String title;
		private final String dir;
		private final FTPFile lsEntry;

		public RemoteListElement(String title, String dir, FTPFile lsEntry) {
			this.title = title;
			this.dir = dir;
			this.lsEntry = lsEntry;
		}

		public String getTitle() {
			return title;
		}

		public String getDir() {
			return dir;
		}

		
		public boolean isDir() {
			return lsEntry == null || ! lsEntry.isFile();
		}
		
		public boolean isFile() {
			return ! isDir();
		}
		
		public FTPFile getLsEntry() {
			return lsEntry;
		}
		
		@Override
		public int compareTo(RemoteListElement e) {
			return compare(lsEntry, e.lsEntry);
		}
		
		/**
		 * Order: a null entry (the ".." row) sorts first, then directories before files, then by
		 * name. For example, a directory "b" sorts before a file "a".
		 */
		private int compare(FTPFile le1, FTPFile le2) {
			if (le2 == null) {
				return 1;
			} else if (le1 == null) {
				return -1;
			} else if (le1.isFile() && le2.isFile()) {
				return le1.getName().compareTo(le2.getName());
			} else if (! le1.isFile() && ! le2.isFile()) {
				return le1.getName().compareTo(le2.getName());
			} 
			
			if (le2.isFile()) {
				return -1;
			} else {
				return 1;
			}
		}

		@Override
		public String toString() {
			return title;
		}
	}


}
