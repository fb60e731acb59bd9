/*
 * Builds a fixed-layout Swing window that logs in to an NRC host, shows its connection state and
 * firmware details, and sends a chosen update file to it. Login hashes the password with MD5 and
 * passes host and credentials to a new StateDeltaThread2. That thread's progress and
 * connection-status events drive the progress bar, the status labels and which controls are
 * enabled. Only one thread is held in fStateDeltaTh; it is closed and joined before each new login
 * and when the window closes. At startup the firmware folder under the user's home is scanned to
 * preselect the highest-named update file, and a file chooser lets the user pick another.
 */
package update;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class UpdatorDialog extends JFrame {

	private static final long serialVersionUID = -5094890225181916569L;
	private JButton JButtonLogin = null;
	private JPanel ivjJFrameContentPane = null;
	private JLabel ivjDownloadStatusTxt = null;
	private JPasswordField ivjJPassword = null;
	private JTextField ivjJTextUserID = null;
	private JProgressBar downloadProgressBar = null;
	/**
	 * The current session thread, replaced on each login; the listeners and the Upgrade and Logout
	 * buttons all read it.
	 */
	private StateDeltaThread2 fStateDeltaTh = null;
	private JButton jButtonDownload = null;
	private JLabel jLabelUserID = null;
	private JLabel jLabelPassword = null;
	private JTextField ivjNRCHost = null;
	private JLabel jLabelHost = null;
	private JLabel jLabelConStatus = null;
	private JButton JLogoutButton = null;
	private JButton jButtonSelectFile = null;
	/**
	 * On Windows (separator "\") this adds "My Documents"; elsewhere it does not, so a home of
	 * "/home/a" gives "/home/a/SP Controls/".
	 */
	private static final String kUserHomeDirectoryStr = System.getProperty("user.home") + 
		( ("\\".equals(File.separator)) ? 
		 (File.separator+"My Documents") : "") + File.separator +
		"SP Controls" + File.separator;
	private static final String kFirmwareDirectoryStr = kUserHomeDirectoryStr + "nrc" + File.separator + "firmware";
	/**
	 * Matches "WV08" followed by four letters or digits and ".zip" in any letter case, such as
	 * "WV08A1B2.ZIP". The pattern is not anchored, so it can match anywhere in the text it is
	 * searched in.
	 */
	private Pattern updateFileRegex = Pattern.compile("WV08[0-9a-zA-Z]{4}\\.[zZ][iI][pP]");
	private JTextField jDownloadFileTxt = null;
	private JLabel jLabelUpdateFile = null;
	private JLabel jLabelFWInfo = null;
	private JLabel jLabelMacAndSerial = null;
	/**
	 * Its selected state is passed to each new session thread, even though the box is hidden.
	 */
	private JCheckBox jCheckBoxDeleteSetup = null;
	/**
	 * This is the default constructor
	 */
	public UpdatorDialog() {
		super();
		// Builds every component and then preselects a firmware file.
		initialize();
	}
	/**
	 * Hashes the characters with MD5 and returns 32 lowercase hex digits, or "" if MD5 is
	 * unavailable.
	 */
	private String md5Hex (char[] instr) {
		String pword = new String(instr);
		// Uses the platform default charset, so non-ASCII passwords can hash differently on
		// different systems.
		byte b[] = pword.getBytes();
		MessageDigest digest;

		try {
			digest = MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(b);
			byte[] dig = digest.digest();
			StringBuffer hex = new StringBuffer();
	
			for (int i = 0; i < dig.length; i++) {
				// Pads each byte to two digits: 0x0A becomes "0a" rather than "a", which keeps the
				// result at 32 characters.
				if ((0xff & dig[i]) < 0x10) hex.append("0");
				hex.append(Integer.toHexString(0xFF & dig[i]));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}
	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		this.setName("JFrame1");
		this.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
		this.setBounds(45, 25, 316, 315);
		this.setTitle("NRC Update Utility v2.0");
		this.setContentPane(getJFrameContentPane());
		this.setResizable(false);
		// Closing the window first shuts down and waits for any running session thread.
		this.addWindowListener(new java.awt.event.WindowAdapter() { 
			public void windowClosing(java.awt.event.WindowEvent e) {
				stopStateDelta();
				System.out.println("windowClosing()"); 
			}
		});

		// This must come after setContentPane, because it writes into jDownloadFileTxt, which the
		// content pane creates.
		findLatestFWFile();
	}
	/**
	 * This method initializes JButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButtonLogin() {
		if (JButtonLogin == null) {
			JButtonLogin = new JButton();
			JButtonLogin.setName("JLoginButton");
			JButtonLogin.setActionCommand("jLoginButton");
			JButtonLogin.setComponentOrientation(java.awt.ComponentOrientation.LEFT_TO_RIGHT);
			JButtonLogin.setBounds(new java.awt.Rectangle(10,100,141,21));
			JButtonLogin.setEnabled(false);
			JButtonLogin.setText("Login");
			JButtonLogin.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {    
					ivjDownloadStatusTxt.setText("");
					jLabelConStatus.setText("Looking for NRC...");
					// Sends credentials as "user:hash". With user "Admin" this is "Admin:"
					// followed by the 32-digit MD5 of the password.
					startStateDelta(ivjNRCHost.getText(),ivjJTextUserID.getText()+ ":" + md5Hex(ivjJPassword.getPassword()));
				}
			});
		}
		return JButtonLogin;
	}
	/**
	 * This method initializes jJFrameContentPane	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJFrameContentPane() {
		if (ivjJFrameContentPane == null) {
			jLabelMacAndSerial = new JLabel();
			jLabelMacAndSerial.setBounds(new java.awt.Rectangle(0,270,221,21));
			jLabelMacAndSerial.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 10));
			jLabelMacAndSerial.setText("");
			jLabelFWInfo = new JLabel();
			jLabelFWInfo.setBounds(new java.awt.Rectangle(220,270,91,21));
			jLabelFWInfo.setHorizontalAlignment(JLabel.RIGHT);
			jLabelFWInfo.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 10));
			jLabelFWInfo.setText("");
			jLabelUpdateFile = new JLabel();
			jLabelUpdateFile.setBounds(new java.awt.Rectangle(10,150,111,21));
			jLabelUpdateFile.setText("Upgrade File Name:");
			jLabelConStatus = new JLabel();
			jLabelConStatus.setBounds(new java.awt.Rectangle(10,120,291,21));
			jLabelConStatus.setHorizontalAlignment(JLabel.CENTER);
			jLabelConStatus.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 10));
			jLabelConStatus.setText("");
			jLabelHost = new JLabel();
			jLabelHost.setBounds(new java.awt.Rectangle(10,10,71,21));
			jLabelHost.setHorizontalAlignment(JLabel.RIGHT);
			jLabelHost.setText("NRC Addr:");
			jLabelPassword = new JLabel();
			jLabelPassword.setBounds(new java.awt.Rectangle(10,70,71,21));
			jLabelPassword.setHorizontalAlignment(JLabel.RIGHT);
			jLabelPassword.setText("Password:");
			jLabelUserID = new JLabel();
			jLabelUserID.setBounds(new java.awt.Rectangle(10,50,71,21));
			jLabelUserID.setHorizontalAlignment(JLabel.RIGHT);
			jLabelUserID.setText("UserID:");
			ivjJFrameContentPane = new JPanel();
			// With a null layout, every component relies on its own setBounds call for position
			// and size.
			ivjJFrameContentPane.setLayout(null);
			ivjJFrameContentPane.setName("JFrameContentPane");
			// These getters create the fields that listeners and setEnabledFlags use later, so
			// those fields exist once the pane is built.
			ivjJFrameContentPane.add(getJButtonDownload(), null);
			ivjJFrameContentPane.add(getJButtonLogin(), null);
			ivjJFrameContentPane.add(getJPassword(), null);
			ivjJFrameContentPane.add(getJTextUserID(), null);
			ivjJFrameContentPane.add(getDownloadProgressBar(), null);
			ivjJFrameContentPane.add(getDownloadStatusTxt(), null);
			ivjJFrameContentPane.add(jLabelUserID, null);
			ivjJFrameContentPane.add(jLabelPassword, null);
			ivjJFrameContentPane.add(getIvjNRCHost(), null);
			ivjJFrameContentPane.add(jLabelHost, null);
			ivjJFrameContentPane.add(jLabelConStatus, null);
			ivjJFrameContentPane.add(getJLogoutButton(), null);
			ivjJFrameContentPane.add(getJButtonSelectFile(), null);
			ivjJFrameContentPane.add(getJDownloadFileTxt(), null);
			ivjJFrameContentPane.add(jLabelUpdateFile, null);
			ivjJFrameContentPane.add(jLabelFWInfo, null);
			ivjJFrameContentPane.add(jLabelMacAndSerial, null);
			ivjJFrameContentPane.add(getJCheckBoxDeleteSetup(), null);
		}
		return ivjJFrameContentPane;
	}
	/**
	 * This method initializes ivjDownloadStatusTxt	
	 * 	
	 * @return javax.swing.JLabel	
	 */
	private JLabel getDownloadStatusTxt() {
		if (ivjDownloadStatusTxt == null) {
			ivjDownloadStatusTxt = new JLabel();
			ivjDownloadStatusTxt.setName("JLabelProgressStatus");
			ivjDownloadStatusTxt.setBounds(new java.awt.Rectangle(10,230,291,21));
			ivjDownloadStatusTxt.setText("");
		}
		return ivjDownloadStatusTxt;
	}
	/**
	 * This method initializes ivjJPassword	
	 * 	
	 * @return javax.swing.JPasswordField	
	 */
	private JPasswordField getJPassword() {
		if (ivjJPassword == null) {
			ivjJPassword = new JPasswordField();
			ivjJPassword.setName("JPasswordField1");
			ivjJPassword.setText("Admin");
			ivjJPassword.setBounds(new java.awt.Rectangle(90,70,211,21));
		}
		return ivjJPassword;
	}
	/**
	 * This method initializes ivjJTextUserID	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getJTextUserID() {
		if (ivjJTextUserID == null) {
			ivjJTextUserID = new JTextField();
			ivjJTextUserID.setName("Admin");
			ivjJTextUserID.setBounds(new java.awt.Rectangle(90,50,211,21));
			ivjJTextUserID.setText("Admin");
		}
		return ivjJTextUserID;
	}
	/**
	 * This method initializes downloadProgressBar
	 * 
	 * @return javax.swing.JProgressBar
	 */
	private JProgressBar getDownloadProgressBar() {
		if (downloadProgressBar == null) {
			downloadProgressBar = new JProgressBar();
			downloadProgressBar.setMinimum(0);
			downloadProgressBar.setBounds(new java.awt.Rectangle(10,250,291,21));
			downloadProgressBar.setStringPainted(true);
			downloadProgressBar.setMaximum(100);
		}
		return downloadProgressBar;
	}
	/**
	 * Stops any earlier session before creating a new one, so at most one thread runs at a time.
	 */
	private void startStateDelta(String nrcHost, String credentials) {
		stopStateDelta();
		fStateDeltaTh = new StateDeltaThread2(nrcHost, credentials, jCheckBoxDeleteSetup.isSelected());
		// Both listeners are registered before start(), so events fired as soon as the thread
		// begins still reach the dialog.
		fStateDeltaTh.addProgressListener
		(new UpgradeProgressListener() {
			public void progressUpdated (UpgradeProgressEvent e) {
				downloadProgressBar.setValue(e.getProgPct());
				ivjDownloadStatusTxt.setText(e.getProgMsg());
			}
		});
		fStateDeltaTh.addConnStatusListener
		(new ConnStatListener(){
			public void connStatusUpdated(ConnStatEvent e) {
				jLabelConStatus.setText(e.getConnStatusTxt());
				// A got-version event fills the firmware and MAC/serial labels from the thread's
				// fields. A connected event locks the login fields and unlocks Logout and Upgrade.
				// Any other status unlocks login and clears both labels.
				if (e.getConnStatus() == ConnStatEvent.connGotVersion) {
					jLabelFWInfo.setText(fStateDeltaTh.fNRCVersion);
					jLabelMacAndSerial.setText(fStateDeltaTh.fNRCMacAndSerial);
				} else {
					if (e.getConnStatus() != ConnStatEvent.connStatConnected) {
						setEnabledFlags(false);
						jLabelFWInfo.setText("");
						jLabelMacAndSerial.setText("");
					} else {
						setEnabledFlags(true);
					}
				}
			}
		});
		fStateDeltaTh.start();
	}
	/**
	 * Puts the login controls and the session controls in opposite states. It needs the content
	 * pane built first, because it uses the component fields directly.
	 */
	private void setEnabledFlags(boolean connected) {
		JButtonLogin.setEnabled(!connected);
		ivjNRCHost.setEnabled(!connected);
		ivjJTextUserID.setEnabled(!connected);
		ivjJPassword.setEnabled(!connected);
		JLogoutButton.setEnabled(connected);
		jButtonDownload.setEnabled(connected);
	}

	/**
	 * Asks a live thread to close its connection, then blocks the caller until the thread ends. A
	 * thread that has already finished, or a missing one, is left alone.
	 */
	private void stopStateDelta() {
		if (fStateDeltaTh != null) {
			if (fStateDeltaTh.isAlive()) {
				fStateDeltaTh.closeConnection();
				try {
					fStateDeltaTh.join();
				} catch (InterruptedException ie) {
					System.out.println("InterruptedException caught waiting for StateDeltaThread to die: "+ie.toString());
				}
			}
		}
	}
	/**
	 * This method initializes jButtonDownload	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButtonDownload() {
		if (jButtonDownload == null) {
			jButtonDownload = new JButton();
			jButtonDownload.setPreferredSize(new java.awt.Dimension(65,25));
			jButtonDownload.setHorizontalAlignment(SwingConstants.CENTER);
			jButtonDownload.setComponentOrientation(java.awt.ComponentOrientation.LEFT_TO_RIGHT);
			jButtonDownload.setBounds(new java.awt.Rectangle(10,200,291,21));
			jButtonDownload.setEnabled(false);
			jButtonDownload.setText("Upgrade");
			jButtonDownload.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {

					// The path is taken from the text field when the button is pressed. Nothing
					// happens if the file is missing or unreadable.
					File updateFile = new File(jDownloadFileTxt.getText());
					if (updateFile.exists() && updateFile.canRead()) {
						// fStateDeltaTh is set here because this button is enabled only by a
						// connected event from that thread.
						fStateDeltaTh.nrcUpdate(jDownloadFileTxt.getText());
					}
				}
			});
		}
		return jButtonDownload;
	}
	/**
	 * This method initializes ivjNRCHost	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getIvjNRCHost() {
		if (ivjNRCHost == null) {
			ivjNRCHost = new JTextField();
			ivjNRCHost.setBounds(new java.awt.Rectangle(90,10,211,20));
			ivjNRCHost.setText("");
			ivjNRCHost.setName("Admin");
			ivjNRCHost.addKeyListener(new java.awt.event.KeyAdapter() { 
				public void keyReleased(java.awt.event.KeyEvent e) {    
					// Login is enabled only while the host field is non-empty.
					// setEnabledFlags(false) can enable it again regardless of this check.
					JButtonLogin.setEnabled(!ivjNRCHost.getText().equals(""));
				}
			});
		}
		return ivjNRCHost;
	}
	/**
	 * This method initializes JLogoutButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJLogoutButton() {
		if (JLogoutButton == null) {
			JLogoutButton = new JButton();
			JLogoutButton.setBounds(new java.awt.Rectangle(160,100,141,21));
			JLogoutButton.setEnabled(false);
			JLogoutButton.setName("JLogoutButton");
			JLogoutButton.setActionCommand("jLoginButton");
			JLogoutButton.setText("Logout");
			JLogoutButton.setComponentOrientation(java.awt.ComponentOrientation.LEFT_TO_RIGHT);
			JLogoutButton.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {    
					// Only requests a close without waiting; the controls change when the thread
					// reports its new status.
					fStateDeltaTh.closeConnection();
				}
			});
		}
		return JLogoutButton;
	}
	
	/**
	 * Picks the matching file whose name is largest under a case-insensitive comparison. It starts
	 * from "", so the first match always wins the first comparison.
	 */
	private void findLatestFWFile() {
		String maxFWFile = "";
		File localFileDir = new File(kFirmwareDirectoryStr);
		if (localFileDir.exists() && localFileDir.isDirectory() && localFileDir.canRead()) {
			File[] files = localFileDir.listFiles();
			try {
				for (int i = 0; i < files.length; i++) {
					// The pattern is searched in the whole path, not only in the file name.
					Matcher match = updateFileRegex.matcher(files[i].getPath());
					if (match.find()) {
						// Example: comparing "WV08A100.zip" with "WV08A0FF.zip", the sixth
						// characters are '1' and '0', so A100 is kept.
						if (files[i].getName().compareToIgnoreCase(new File(maxFWFile).getName()) > 0) {
							maxFWFile = files[i].getPath();
						}
					}
				}
				jDownloadFileTxt.setText(maxFWFile);
			} catch (Exception e) {
				// no default file is preselected
			}
		}
	}
	/**
	 * Opens the chooser in the firmware folder with the update-file filter. The text field changes
	 * only when the user confirms a choice; cancelling keeps the old path.
	 */
	private void chooseFile() {
		JFileChooser chooser = new JFileChooser();
		RegExFileFilter filter = new RegExFileFilter();
		filter.addFilenameRegExp("WV08*.zip");
		filter.setDescription("NRC Updates");
		chooser.setFileFilter(filter);
		File localFileDir = new File(kFirmwareDirectoryStr);
		chooser.setCurrentDirectory(localFileDir);
		int returnVal = chooser.showOpenDialog(this);
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			jDownloadFileTxt.setText(chooser.getSelectedFile().getPath());
		}
	}
	/**
	 * This method initializes jButtonSelectFile	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButtonSelectFile() {
		if (jButtonSelectFile == null) {
			jButtonSelectFile = new JButton();
			jButtonSelectFile.setBounds(new java.awt.Rectangle(270,170,31,21));
			jButtonSelectFile.setText("...");
			jButtonSelectFile.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {
					chooseFile();
				}
			});
		}
		return jButtonSelectFile;
	}
	/**
	 * This method initializes jDownloadFileTxt	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getJDownloadFileTxt() {
		if (jDownloadFileTxt == null) {
			jDownloadFileTxt = new JTextField();
			jDownloadFileTxt.setBounds(new java.awt.Rectangle(10,170,251,21));
			jDownloadFileTxt.setHorizontalAlignment(JTextField.LEFT);
		}
		return jDownloadFileTxt;
	}
	/**
	 * This method initializes jCheckBoxDeleteSetup	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getJCheckBoxDeleteSetup() {
		if (jCheckBoxDeleteSetup == null) {
			jCheckBoxDeleteSetup = new JCheckBox();
			jCheckBoxDeleteSetup.setBounds(new java.awt.Rectangle(160,150,141,21));
			jCheckBoxDeleteSetup.setBorder(null);
			jCheckBoxDeleteSetup.setText("Delete Room Setup?");
			// Hidden when created, so users cannot change it and the default selection state is
			// what sessions get.
			jCheckBoxDeleteSetup.setVisible(false);
		}
		return jCheckBoxDeleteSetup;
	}
}
