/*
 * Builds a Swing window that configures and runs a relay between one TCP connection to a WWKS2
 * dispenser and a set of local UDP listeners, with every setting kept in a Noyau property store.
 * The constructor opens a per-day log file, builds the Configuration and Journaux tabs, and loads
 * the properties into the widgets. It then creates the Dispatcher, starts the connection and
 * listeners when ACTIF is true, and optionally starts an embedded Jetty HTTP server. Listener and
 * connector threads call back through receiveFromListener and receiveFromConnector, which hand
 * each message to the Dispatcher, and getPortDistant maps a local port to its remote port. Every
 * log entry passes through log(), which can drop hello and keep-alive traffic, keeps a bounded
 * in-memory queue, and appends XML-bearing entries to the daily file.
 */
package relay;

import com.bd.rowa.StockInfoResponseParser;
import com.bd.rowa.WhatsTheFuck;
import com.bd.rowa.WwksTcpConnector;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import mortbay.jetty.servlet.BaseServlet;
import mortbay.jetty.servlet.StockInfoServlet;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpServer;
import org.mortbay.http.SocketListener;
import org.mortbay.http.handler.ResourceHandler;
import org.mortbay.jetty.servlet.ServletHandler;
import org.mortbay.util.InetAddrPort;
import org.mortbay.util.MultiException;

public class Wwks2Main implements IWwksMain {

	/**
	 * Set in main, on the event dispatch thread, to the window built there.
	 */
	public static IWwksMain Instance;

	/**
	 * For each local port, the time in milliseconds at which stopperEcoute last stopped its
	 * listener.
	 */
	private Map<Integer, Long> arrets;

	/**
	 * Replaced by every call to load(); all property reads and writes in this class go through it.
	 */
	private Noyau noyau;

	private JFrame frame;
	private JPasswordField textFieldSesame;
	private JTabbedPane tabbedPane;
	private JPanel panelConfig;
	private JList<String> list;
	/**
	 * Daily log stream, with the day number it was opened for; _out reopens the stream when the
	 * current day number differs from outdate.
	 */
	private OutputStream out;
	private long outdate = 0;
	/**
	 * True only while the text in the password field matches the stored admin code; check and clic
	 * refuse every change while it is false.
	 */
	private boolean accesAdministration;

	private JTextField textFieldRobotAddress;

	private JTextField textAjouterFieldLocal;
	private JTextField textAjouterFieldDistant;
	private JButton btnAjouter;

	private JButton btnSupprimer;
	private JButton btnDesactiver;
	private JButton btnProceder;

	private JCheckBox chckbxActif;
	/**
	 * One checkbox per name in Noyau.FONCTIONS, keyed by that name, so display can set each box
	 * from the property of the same name.
	 */
	private Map<String, JCheckBox> mapFonctions;

	/**
	 * LISTEN split on commas, in the same order as the rows of list, so a selected row index is
	 * also an index here. A negative entry is an inactive port, and "0" is the placeholder used
	 * when no port is listed.
	 */
	private String[] listens;
	/**
	 * Local port to remote port, parsed from WRITE pairs written "local-remote".
	 */
	private Map<Integer, Integer> writes;
	/**
	 * Running UDP listeners keyed by local port; nouvelleEcoute adds an entry only after the
	 * thread starts, and stopperEcoute removes it.
	 */
	private Map<Integer, IWwksTcpUdpListener> listeners;
	private Dispatcher dispatcher;

	/**
	 * Maximum number of entries kept in the log queue, always 64 times a power of two chosen in
	 * the combo box.
	 */
	private int lignesDeLog;
	/**
	 * A concurrent queue, because log() is reached from listener and connector threads as well as
	 * from the event dispatch thread.
	 */
	private Queue<LogElement> log;
	/**
	 * XML text keyed by the serial of its LogElement; afficheLog removes the text when the element
	 * leaves the queue.
	 */
	private Map<Integer, String> xmls;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// The window is built on the event dispatch thread, and Instance is assigned before the
		// frame is shown.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					Wwks2Main window = new Wwks2Main();
					Instance = window;
					window.frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public Wwks2Main() {
		// Both skip flags start with the same values as the Skip Hello and Skip keepAlive
		// checkboxes that initialize creates.
		httpServer = null;
		skipHello = true;
		skipKeep = false; 
		this.arrets = new HashMap<>();
		this.listeners = new HashMap<>();
		this.log = new ConcurrentLinkedQueue<>();
		this.xmls = new HashMap<>();

		// The log stream must exist before the first log() call. initialize must also run first,
		// because it sets lignesDeLog; at zero, afficheLog would discard every entry.
		this._out();
		this.initialize();
		this.log(LOG_LEVEL_WARN, "Démarrage de l'application de Relais", "");
		this.log(LOG_LEVEL_WARN, "Librairie iWWKS2.jar de version W 0.1", "");
		this.log(LOG_LEVEL_WARN, "Application de Relais de version " + Version.VERSION_GLOBALE + " dite " + Version.DITE, "");

		// load creates noyau and fills listens and writes; the Dispatcher needs noyau, and start
		// iterates over listens, so this call comes first.
		this.load();
		// The Dispatcher is created before start(), so no listener or connector thread can call
		// back before it exists.
		this.dispatcher = new Dispatcher(this.noyau, this);
		this.start();
		startHttpServer();
		this.frame.setTitle("Application de Relais WWKS2 (c) Paul Martin. Version " + Version.VERSION_GLOBALE + " dite " + Version.DITE);
	}

	private void _out() {
		try {
			// The first call always opens a file, because outdate starts at 0 and the current day
			// number is never 0.
			long _out = this._tsLog();
			if (this.outdate != _out) {
				if (this.out != null) {
					try {
						this.out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				this.out = null;
				this.outdate = _out;
				Timestamp ts = new Timestamp(System.currentTimeMillis());
				// Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f…", so the part before the space
				// is the local date; the file is opened in append mode, so a restart on the same
				// day adds to the same file.
				File file = new File("log-wwks2relay-" + ts.toString().split("\\ ")[0].replaceAll("\\/", "-") + ".log");
				this.out = new FileOutputStream(file, true);
				this.out.write(("Debut du log à " + ts + "\r\n").getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Whole days since the epoch in UTC, so the stream rolls over at UTC midnight; for example,
	 * 172,800,000 ms gives day 2.
	 */
	private long _tsLog() {
		return System.currentTimeMillis() / (1000 * 60 * 60 * 24);
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		this.frame = new JFrame();
		this.frame.setBounds(100, 100, 1200, 768);
		this.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// The frame and both panels use a null layout, so every component is positioned by its own
		// setBounds.
		this.frame.getContentPane().setLayout(null);

		this.tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		this.tabbedPane.setBounds(10, 10, 1156, 700);
		this.frame.getContentPane().add(this.tabbedPane);

		this.panelConfig = new JPanel();
		this.tabbedPane.addTab("Configuration", null, this.panelConfig, null);
		this.panelConfig.setLayout(null);

		this.chckbxActif = new JCheckBox("Actif");
		this.chckbxActif.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Actif is stored under the key ACTIF, which start and connectWwks2 read before
				// doing anything.
				Wwks2Main.this.check(Wwks2Main.this.chckbxActif, "ACTIF");
			}
		});
		this.chckbxActif.setBounds(10, 10, 220, 16);
		this.panelConfig.add(this.chckbxActif);

		JLabel lblCodeDaccsDe = new JLabel("Code d'accès de l'administrateur.");
		lblCodeDaccsDe.setBounds(10, 40, 200, 16);
		this.panelConfig.add(lblCodeDaccsDe);

		this.textFieldSesame = new JPasswordField();
		// Access is re-evaluated on every key release, so it is granted as soon as the code is
		// complete and lost as soon as it is edited.
		this.textFieldSesame.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent event) {
				Wwks2Main.this.textFieldSesameKeyReleased();
			}
		});
		this.textFieldSesame.setBounds(10, 60, 220, 24);
		this.panelConfig.add(this.textFieldSesame);

		JLabel lblAdresseDuSocket = new JLabel("Adresse du socket WWKS2");
		lblAdresseDuSocket.setBounds(10, 90, 200, 16);
		this.panelConfig.add(lblAdresseDuSocket);

		this.textFieldRobotAddress = new JTextField();
		this.textFieldRobotAddress.setBounds(10, 110, 220, 24);
		this.panelConfig.add(this.textFieldRobotAddress);

		this.btnProceder = new JButton("Procéder");
		this.btnProceder.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The robot address field is passed as the first text field, and the CONNECT
				// branch of clic splits its text as address:port.
				Wwks2Main.this.clic(Wwks2Main.this.textFieldRobotAddress, null, "CONNECT");
			}
		});
		this.btnProceder.setBounds(240, 110, 100, 24);
		this.panelConfig.add(this.btnProceder);

		JLabel lblListeDesSockets = new JLabel("Liste des écouteurs datagramme");
		lblListeDesSockets.setBounds(10, 140, 220, 16);
		this.panelConfig.add(lblListeDesSockets);

		this.list = new JList<>();
		this.list.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent event) {
				Wwks2Main.this.select();
			}
		});
		this.list.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		this.list.setBounds(10, 160, 220, 204);
		this.panelConfig.add(this.list);

		// select relabels this button between Activer and Désactiver to match the sign of the
		// selected port.
		this.btnDesactiver = new JButton("Basculer");
		this.btnDesactiver.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Wwks2Main.this.clic(null, null, "BASCULE");
			}
		});
		this.btnDesactiver.setEnabled(false);
		this.btnDesactiver.setBounds(240, 160, 100, 24);
		this.panelConfig.add(this.btnDesactiver);

		this.btnSupprimer = new JButton("Supprimer");
		this.btnSupprimer.setEnabled(false);
		this.btnSupprimer.setBounds(240, 192, 100, 24);
		this.panelConfig.add(this.btnSupprimer);
		this.btnSupprimer.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Wwks2Main.this.clic(null, null, "ERASE");
			}
		});

		this.textAjouterFieldLocal = new JTextField();
		this.textAjouterFieldLocal.setBounds(10, 370, 100, 24);
		this.panelConfig.add(this.textAjouterFieldLocal);

		this.textAjouterFieldDistant = new JTextField();
		this.textAjouterFieldDistant.setBounds(130, 370, 100, 24);
		this.panelConfig.add(this.textAjouterFieldDistant);

		this.btnAjouter = new JButton("Ajouter local/distant");
		this.btnAjouter.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Wwks2Main.this.clic(Wwks2Main.this.textAjouterFieldLocal, Wwks2Main.this.textAjouterFieldDistant, "ADD");
			}
		});
		this.btnAjouter.setBounds(240, 370, 180, 24);
		this.panelConfig.add(this.btnAjouter);

		this.accesAdministration = false;
		this.mapFonctions = new HashMap<>();

		// Function checkboxes are stacked 20 pixels apart, starting at y = 400, below the add row
		// at y = 370.
		int y = 380;
		for (String fonction : Noyau.FONCTIONS) {
			y = y + 20;
			JCheckBox cb = new JCheckBox(fonction);
			cb.setText(fonction);
			this.mapFonctions.put(fonction, cb);
			cb.setBounds(10, y, 220, 16);
			this.panelConfig.add(cb);
			cb.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The checkbox label doubles as the property key passed to check.
					JCheckBox chb = (JCheckBox) e.getSource();
					Wwks2Main.this.check(chb, chb.getText());
				}
			});
		}

		JPanel panelLog = new JPanel();
		this.tabbedPane.addTab("Journaux", null, panelLog, null);
		panelLog.setLayout(null);

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(10, 10, 1016, 540);
		panelLog.add(scrollPane);

		this.listLog = new JList<LogElement>();
		this.listLog.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				Wwks2Main.this.selectLog();
			}
		});
		this.listLog.setFont(new Font("Courier New", Font.PLAIN, 11));
		scrollPane.setViewportView(this.listLog);

		this.listLog.setCellRenderer(new DefaultListCellRenderer() {
			static final long serialVersionUID = 1;

			@Override
			public Component getListCellRendererComponent(@SuppressWarnings("rawtypes") JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// DefaultListCellRenderer returns itself, so the text and background set on this
				// below also apply to the returned c.
				Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof LogElement) {
					LogElement element = (LogElement) value;
					this.setText(element.toString());
					// Info and warnings keep the default colours, errors and fatal errors are
					// red, and any other level is magenta.
					switch (element.getLevel()) {
					case LOG_LEVEL_INFO:
					case LOG_LEVEL_WARN:
						break;
					case LOG_LEVEL_ERROR:
					case LOG_LEVEL_FATAL:
						this.setBackground(Color.RED);
						break;
					default:
						this.setBackground(Color.MAGENTA);
					}
				} else {
					// Only LogElement values are expected; any other value is shown with a fixed
					// placeholder text.
					this.setText("Étrange");
				}
				return c;
			}
		});

		// 128 matches index 1 of the line-count combo box, which is selected below.
		this.lignesDeLog = 128;

		JScrollPane scrollPaneLog = new JScrollPane();
		scrollPaneLog.setBounds(10, 560, 1016, 100);
		panelLog.add(scrollPaneLog);

		this.textLog = new JTextPane();
		scrollPaneLog.setViewportView(this.textLog);

		JComboBox<String> cbbLignes = new JComboBox<>();
		// Entries are 64, 128, 256, 512, 1024 and 2048 lines; entry i stands for 64 × 2^i, the
		// same formula cbbLog applies.
		String[] mods = new String[6];
		int lignes = 64;
		for (int j = 0; j < 6; j++) {
			mods[j] = lignes + " lignes";
			lignes = lignes * 2;
		}
		ComboBoxModel<String> model = new DefaultComboBoxModel<>(mods);
		cbbLignes.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent event) {
				Wwks2Main.this.cbbLog(event);
			}
		});
		cbbLignes.setBounds(1036, 10, 105, 24);
		panelLog.add(cbbLignes);
		cbbLignes.setModel(model);
		// Selecting index 1 fires the item listener, so cbbLog runs here as well and applies the
		// 128-line limit.
		cbbLignes.setSelectedIndex(1);
		
		JButton btnRafrachir = new JButton("Rafraîchir");
		btnRafrachir.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				Wwks2Main.this.afficheLog();
			}
		});
		btnRafrachir.setBounds(1036, 40, 105, 24);
		panelLog.add(btnRafrachir);

		JButton btnSauver = new JButton("Sauver");
		btnSauver.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				Wwks2Main.this.sauveLog();
			}
		});
		btnSauver.setBounds(1036, 70, 105, 24);
		panelLog.add(btnSauver);
		
		JCheckBox chckbxSkip = new JCheckBox("Skip Hello");
		chckbxSkip.setSelected(true);
		chckbxSkip.setBounds(1036, 130, 105, 24);
		panelLog.add(chckbxSkip);
		// A ChangeListener fires on rollover and press as well as on selection; change only
		// re-reads isSelected, so repeated calls leave the same value.
		chckbxSkip.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// null for the keep-alive flag leaves skipKeep unchanged.
				Wwks2Main.this.change(new Boolean(chckbxSkip.isSelected()), null);
			}
		});
		JCheckBox chckbxSkipKeepalive = new JCheckBox("Skip keepAlive");
		chckbxSkipKeepalive.setSelected(false);
		chckbxSkipKeepalive.setBounds(1036, 160, 105, 24);
		panelLog.add(chckbxSkipKeepalive);
		chckbxSkipKeepalive.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				Wwks2Main.this.change(null, new Boolean(chckbxSkipKeepalive.isSelected()));
			}
		});

	}

	/**
	 * A null argument leaves its flag unchanged, so each checkbox sets only its own flag.
	 */
	private void change(Boolean skipHello, Boolean skipAlive) {
		if(skipAlive != null) {
			this.skipKeep = skipAlive.booleanValue();
		}
		if(skipHello != null) {
			this.skipHello = skipHello.booleanValue();
		}
	}

	private void cbbLog(ItemEvent event) {
		@SuppressWarnings("unchecked")
		JComboBox<String> box = (JComboBox<String>) event.getSource();
		int index = box.getSelectedIndex();
		// The index is -1 when nothing is selected. An item event is fired for both the deselected
		// and the selected item, so afficheLog can run twice for one choice.
		if (index == -1)
			return;
		// Doubles 64 once per index step; for example, index 3 gives 64 × 2 × 2 × 2 = 512.
		this.lignesDeLog = 64;
		for (int i = 0; i < index; i++) {
			this.lignesDeLog = this.lignesDeLog * 2;
		}
		this.afficheLog();
	}

	private static boolean IsPasswordCorrect(char[] input, String sesame) {
		boolean isCorrect = true;
		char[] correctPassword = sesame.toCharArray();
		if (input.length != correctPassword.length) {
			isCorrect = false;
		} else {
			// A length mismatch gives false before any character is compared; otherwise
			// Arrays.equals compares every character.
			isCorrect = Arrays.equals(input, correctPassword);
		}
		// Zero out the password.
		Arrays.fill(correctPassword, '0');
		return isCorrect;
	}

	private void textFieldSesameKeyReleased() {
		// The stored code comes from PROPERTY_SESAME, or SESAME_DEFAULT when that property is
		// missing.
		this.accesAdministration = Wwks2Main.IsPasswordCorrect(this.textFieldSesame.getPassword(), this.noyau.getProperty(Noyau.PROPERTY_SESAME, Noyau.SESAME_DEFAULT));
	}

	/**
	 * Refreshes every widget from noyau and rebuilds listens and writes, so widgets and fields
	 * never keep a value that is not stored.
	 */
	private void display() {
		this.chckbxActif.setSelected(this.noyau.getProperty("ACTIF", "false").equalsIgnoreCase("true"));
		for (Object key : this.noyau.getProperties().keySet()) {
			String fonction = key.toString();
			JCheckBox box = this.mapFonctions.get(fonction);
			if (box != null) {
				box.setSelected(this.noyau.getProperty(fonction, "false").equalsIgnoreCase("true"));
			}
		}
		this.textFieldRobotAddress.setText(this.noyau.getProperty("ADDRESS") + ":" + this.noyau.getProperty("PORT"));
		this.listens = this.noyau.getProperty("LISTEN", "0").split("\\,");

		// The default "0-0" is the empty-table placeholder and parses to the mapping 0 → 0.
		String write = this.noyau.getProperty("WRITE", "0-0");
		this.writes = new HashMap<>();
		Map<String, String> w = new HashMap<>();
		for (String swrite : write.split("\\,")) {
			String[] locDis = swrite.split("\\-");
			w.put(locDis[0], locDis[1]);
			this.writes.put(new Integer(locDis[0]), new Integer(locDis[1]));
		}

		// Builds one row per listens entry in the same order. For example, LISTEN "-4001,4002"
		// with WRITE "4002-5002" gives "Port 4001 : inactive [remote 4001]" and "Port 4002 :
		// active (remote 5002)".
		String[] affListen = new String[this.listens.length];
		for (int i = 0; i < this.listens.length; i++) {
			int l = Integer.parseInt(this.listens[i]);
			String key = "" + l;
			if (l < 0) {
				key = "" + -l;
			}
			// A port with no WRITE pair shows itself as its remote, which is the same fallback
			// getPortDistant applies.
			String remote = w.get(key);
			if (remote == null) {
				remote = key;
			}
			if (l > 0) {
				affListen[i] = "Port " + l + " : active (remote " + remote + ")";
			}
			if (l == 0) {
				affListen[i] = "Pseudo port 'zero', never active";
			}
			if (l < 0) {
				affListen[i] = "Port " + (-l) + " : inactive [remote " + remote + "]";
			}
		}
		ComboBoxModel<String> model = new DefaultComboBoxModel<>(affListen);
		this.list.setModel(model);
	}

	private void load() {
		// A new Noyau is created on every call, and display then reflects whatever it holds.
		this.noyau = new Noyau();
		this.display();
	}

	private void check(JCheckBox box, String fonction) {
		if (!this.accesAdministration) {
			// Unchecking is undone by display(), which resets the box from the stored property.
			JOptionPane.showMessageDialog(this.frame, "Vous ne disposez pas des droits nécessaires pour réaliser cette opération.");
			this.display();
			return;
		}
		// Any box, not only Actif, triggers start when it is checked and stoppe when it is
		// unchecked. start acts only while ACTIF is true; stoppe acts regardless.
		this.noyau.changeProperty(fonction, "" + box.isSelected());
		this.display();
		if (box.isSelected()) {
			this.start();
		} else {
			this.stoppe();
		}
	}

	/**
	 * fonction is one of CONNECT, ADD, BASCULE or ERASE. The branches are separate if blocks, but
	 * at most one can match, and every branch needs administrator access.
	 */
	private void clic(JTextField textLocal, JTextField textDistant, String fonction) {
		if (!this.accesAdministration) {
			JOptionPane.showMessageDialog(this.frame, "Vous ne disposez pas des droits nécessaires pour réaliser cette opération.");
			this.display();
			return;
		}

		String txtLoc = textLocal == null ? "" : textLocal.getText();
		String txtDis = textDistant == null ? "" : textDistant.getText();
		if (fonction.equals("CONNECT")) {
			// The text must contain exactly one colon, so "host:4001" is accepted and "host" or a
			// text with more colons is refused.
			String[] split = txtLoc.split("\\:");
			if (split.length != 2) {
				JOptionPane.showMessageDialog(this.frame, "'" + txtLoc + "' ne constitue pas un couple adresse:port valide.");
				this.display();
				return;
			}
			try {
				int port = Integer.parseInt(split[1]);
				// Valid ports are 1 to 65535. These exceptions and a NumberFormatException from
				// parseInt all end in the same invalid-port dialog.
				if (port < 1)
					throw new IllegalArgumentException("");
				if (port > 65535)
					throw new IllegalArgumentException("");

				// The new address and port are saved first, then the old connector is closed;
				// connectWwks2 reconnects only while ACTIF is true.
				this.noyau.changeProperty("ADDRESS", split[0]);
				this.noyau.changeProperty("PORT", "" + split[1]);
				this.display();
				this.disconnectWwks2();
				this.connectWwks2(split[0], Integer.parseInt(split[1]));
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this.frame, "'" + split[1] + "' ne constitue pas un port valide.");
				this.display();
			}
		}

		// Ajouter un écouteur
		if (fonction.equals("ADD")) {
			try {
				int portLocal = Integer.parseInt(txtLoc);
				// An empty remote field means the remote port equals the local one; for example,
				// local "4001" with remote "" gives the pair 4001-4001.
				if (txtDis.trim().equals("")) {
					txtDis = txtLoc;
				}
				int portDistant = Integer.parseInt(txtDis);

				if (portLocal < 1)
					throw new IllegalArgumentException("");
				if (portDistant < 1)
					throw new IllegalArgumentException("");
				if (portLocal > 65535)
					throw new IllegalArgumentException("");
				if (portDistant > 65535)
					throw new IllegalArgumentException("");

				String listen = this.noyau.getProperty("LISTEN", "0");
				String write = this.noyau.getProperty("WRITE", "0-0");

				// writes and listens are rebuilt from the stored properties, and
				// buildListen(String, Integer) below depends on listens being current.
				this.writes = new HashMap<>();
				for (String swrite : write.split("\\,")) {
					String[] locDis = swrite.split("\\-");
					this.writes.put(new Integer(locDis[0]), new Integer(locDis[1]));
				}

				this.listens = listen.split("\\,");

				for (int i = 0; i < this.listens.length; i++) {
					int l = Integer.parseInt(this.listens[i]);
					if (l < 0) {
						l = -l;
					}
					// Every listed port without a pair gets an identity mapping, so the lookup
					// below never returns null.
					if (this.writes.get(new Integer(l)) == null) {
						this.writes.put(new Integer(l), new Integer(l));
					}
					if (l == portLocal) {
						Integer distant = this.writes.get(new Integer(l));
						if (distant.intValue() == portDistant) {
							JOptionPane.showMessageDialog(this.frame, "Ce port est déjà dans la liste.");
							textLocal.setText("");
							textDistant.setText("");
							this.display();
							return;
						}
						// The port is already listened on with another remote, so only a new pair
						// is appended. Parsing later puts pairs into a HashMap in order, so for
						// WRITE "4001-5001,4001-6001" the last pair wins and 4001 maps to 6001.
						write = this.buildWrite(write, new Integer(portLocal), new Integer(portDistant));
						this.noyau.changeProperty("WRITE", write);
						textLocal.setText("");
						textDistant.setText("");
						this.display();
						return;
					}
				}
				listen = this.buildListen(listen, new Integer(portLocal));
				write = this.buildWrite(write, new Integer(portLocal), new Integer(portDistant));
				this.noyau.changeProperty("LISTEN", listen);
				this.noyau.changeProperty("WRITE", write);

				textLocal.setText("");
				textDistant.setText("");
				this.display();

				// A new port gets its listener at once; nouvelleEcoute does nothing unless ACTIF
				// is true.
				this.nouvelleEcoute(portLocal);
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(this.frame, "'" + txtLoc + " et/ou " + txtDis + "' ne constitue pas un port valide.");
				textLocal.setText("");
				textDistant.setText("");
				this.display();
			}
		}

		if (fonction.equals("BASCULE")) {
			int index = this.list.getSelectedIndex();
			if (index == -1)
				return;
			// Negating the entry toggles it: 4001 becomes -4001 (inactive) and -4001 becomes 4001.
			// The button is disabled for 0, so the placeholder is never toggled.
			String port = this.listens[index];
			int prt = Integer.parseInt(port);
			this.listens[index] = "" + (-prt);
			String listen = this.buildListen(this.listens, null);

			this.noyau.changeProperty("LISTEN", listen);
			this.load();
			// load already rebuilds writes through display; loadTableConvert reads WRITE again,
			// without a default.
			this.loadTableConvert();
			this.btnDesactiver.setEnabled(false);
			this.btnSupprimer.setEnabled(false);
			this.list.clearSelection();
			String actif = this.noyau.getProperty("ACTIF", "false");
			if (actif.equalsIgnoreCase("true")) {
				// prt is the value before the toggle, so a negative value means the port has just
				// been activated and needs a listener.
				if (prt < 0) {
					this.nouvelleEcoute(-prt);
				} else {
					this.stopperEcoute(prt);
				}
			}
		}

		if (fonction.equals("ERASE")) {
			int index = this.list.getSelectedIndex();
			if (index == -1)
				return;
			String port = this.listens[index];
			int prt = Integer.parseInt(port);

			// Removing the only entry leaves the placeholder "0" rather than an empty LISTEN. The
			// port's WRITE pair is kept.
			if (this.listens.length != 1) {
				String[] nlistens = new String[this.listens.length - 1];
				int ii = 0;
				for (int i = 0; i < this.listens.length; i++) {
					if (i == index)
						continue;
					nlistens[ii++] = this.listens[i];
				}
				String listen = this.buildListen(nlistens, null);
				this.noyau.changeProperty("LISTEN", listen);
			} else {
				this.listens = new String[] { "0" };
				this.noyau.changeProperty("LISTEN", "0");
			}
			this.load();
			this.btnDesactiver.setEnabled(false);
			this.btnSupprimer.setEnabled(false);
			this.list.clearSelection();

			// Only an active port can have a running listener, so a negative or zero entry is
			// removed without stopping anything.
			if (prt > 0) {
				String actif = this.noyau.getProperty("ACTIF", "false");
				if (actif.equalsIgnoreCase("true")) {
					this.stopperEcoute(prt);
				}
			}
		}
	}

	/**
	 * The TreeMap is keyed by absolute port, so the result is sorted by port, holds each port once
	 * and keeps the sign as value. For example, ["4002", "-4001"] plus 4003 gives
	 * "-4001,4002,4003"; an empty array gives "0".
	 */
	private String buildListen(String[] listens, Integer port) {
		String listen = "0";
		if (listens.length == 0)
			return listen;
		Map<Integer, Integer> map = new TreeMap<>();
		for (String lst : listens) {
			int val = Integer.parseInt(lst);
			if (val < 0) {
				map.put(new Integer(-val), new Integer(val));
			} else {
				map.put(new Integer(val), new Integer(val));
			}
		}
		if (port != null) {
			if (port.intValue() < 0) {
				map.put(new Integer(-port.intValue()), port);
			} else {
				map.put(port, port);
			}
		}
		listen = "";
		for (Integer key : map.keySet()) {
			Integer prt = map.get(key);
			if (listen.equals("")) {
				listen = prt.toString();
				continue;
			}
			listen = listen + "," + prt.toString();
		}
		return listen;
	}

	/**
	 * The placeholder "0" is replaced by the single new port. Otherwise the merge uses
	 * this.listens rather than the listen argument, so the caller must have listens in step with
	 * LISTEN.
	 */
	private String buildListen(String listen, Integer port) {
		if (listen.equals("0")) {
			listen = "" + port;
		} else {
			listen = this.buildListen(this.listens, port);
		}
		return listen;
	}

	/**
	 * Pairs are appended without removing an older pair for the same local port; readers that put
	 * pairs into a map in order let the later pair override.
	 */
	private String buildWrite(String write, Integer portLocal, Integer portDistant) {
		if (write.equals("0-0")) {
			write = portLocal + "-" + portDistant;
		} else {
			write = write + "," + portLocal + "-" + portDistant;
		}
		return write;
	}

	private void select() {
		int index = this.list.getSelectedIndex();
		// Both buttons are disabled first, so clearing the selection leaves them disabled.
		this.btnDesactiver.setEnabled(false);
		this.btnSupprimer.setEnabled(false);
		if (index == -1)
			return;
		String port = this.listens[index];
		int prt = Integer.parseInt(port);
		this.btnSupprimer.setEnabled(true);
		// The placeholder 0 can be erased but not toggled.
		this.btnDesactiver.setEnabled(prt != 0);
		this.btnDesactiver.setText(prt < 0 ? "Activer" : "Désactiver");
	}

	private void disconnectWwks2() {
		// The connector field keeps the closed instance until connectWwks2 replaces it; the
		// message is logged even when no connector exists.
		if (this.wwksTcpConnectorRoboter != null) {
			this.wwksTcpConnectorRoboter.close();
		}
		this.log(LOG_LEVEL_WARN, "La connexion WWKS2 au distributeur est arrêtée si nécessaire.", "");
	}

	private void connectWwks2(String address, int port) {
		String actif = this.noyau.getProperty("ACTIF", "false");
		if (!actif.equalsIgnoreCase("true"))
			return;
		try {
			// The connector is built with the full property set and then runs on its own named
			// thread; a failure while building it is logged as fatal and leaves no new thread.
			this.wwksTcpConnectorRoboter = new WwksTcpConnector(address, port, this, this.noyau.getProperties());
			Thread thread = new Thread(this.wwksTcpConnectorRoboter, "Sock-Robot-" + address + ":" + port);
			thread.start();
			this.log(LOG_LEVEL_WARN, "La connexion WWKS2 au distributeur " + address + ":" + port + " vient d'être établie.", "");
		} catch (Exception e) {
			this.logExc(LOG_LEVEL_FATAL, "La connexion WWKS2 au distributeur " + address + ":" + port + " a échoué : " + e.getClass().getName() + " " + e.getMessage(), e);
			e.printStackTrace();
			return;
		}
	}

	private void nouvelleEcoute(int port) {

		Integer porte = new Integer(port);
		System.out.println("Nouvelle écoute sur " + port);

		// The message above is printed even when ACTIF is false and no listener is created.
		String actif = this.noyau.getProperty("ACTIF", "false");
		if (!actif.equalsIgnoreCase("true"))
			return;

		IWwksTcpUdpListener listener = this.listeners.get(porte);
		if (listener != null) {
			this.log(LOG_LEVEL_ERROR, "Le Listener " + port + " n'a pu être créé car il existait déjà !", "");
			return;
		}

		// The listener enters the map only after its thread starts, so an IOException from the
		// constructor leaves the port free for a later attempt.
		try {
			WwksUdpListener wwksUdpListener = new WwksUdpListener(this, port);
			listener = wwksUdpListener;
			Thread thread = new Thread(wwksUdpListener, "Listener-" + port);
			thread.start();
			this.listeners.put(porte, listener);
			this.log(LOG_LEVEL_WARN, "Le Listener " + port + " vient de démarrer !", "");
		} catch (IOException e) {
			this.logExc(LOG_LEVEL_FATAL, "Le Listener " + port + " n'a pu être créé : " + e.getClass().getName() + " " + e.getMessage(), e);
		}
	}

	private void stopperEcoute(int port) {
		Integer porte = new Integer(port);
		IWwksTcpUdpListener listener = this.listeners.get(porte);
		if (listener == null) {
			this.log(LOG_LEVEL_ERROR, "Le Listener " + port + " n'a pu être arrêté car il n'existait pas !", "");
			return;
		}
		// The entry is removed even if stopListening reports failure, so nouvelleEcoute can later
		// create a new listener for this port.
		boolean arret = listener.stopListening();
		if (!arret) {
			this.log(LOG_LEVEL_ERROR, "Le Listener " + port + " n'a pu être arrêté. Un redémarrage s'impose sans doute.", "");
		}
		this.listeners.remove(porte);
		this.arrets.put(porte, new Long(System.currentTimeMillis()));
		this.log(LOG_LEVEL_WARN, "Le Listener " + port + " vient d'être arrêté.", "");
	}

	/**
	 * start() can run more than once. nouvelleEcoute refuses a port that already has a listener,
	 * and the robot connection is closed before connectWwks2 builds a new connector.
	 */
	private void start() {
		String actif = this.noyau.getProperty("ACTIF", "false");
		if (actif.equalsIgnoreCase("true")) {
			// Defaults apply when no address or port is stored; the connection is closed before
			// being rebuilt.
			String adresse = this.noyau.getProperty("ADDRESS", "127.0.0.1");
			String port = this.noyau.getProperty("PORT", "6050");
			this.disconnectWwks2();
			this.connectWwks2(adresse, Integer.parseInt(port));

			// Only positive entries are active, so inactive ports and the placeholder 0 get no
			// listener.
			for (String porte : this.listens) {
				int prt = Integer.parseInt(porte);
				if (prt > 0) {
					this.nouvelleEcoute(prt);
				}
			}
		} else {
			System.err.println("Rien à démarrer : inactif");
		}
	}

	private void stoppe() {
		// Runs whatever the ACTIF value; only positive ports are passed to stopperEcoute, which
		// logs an error for a port with no running listener.
		this.disconnectWwks2();
		for (String porte : this.listens) {
			int prt = Integer.parseInt(porte);
			if (prt > 0) {
				this.stopperEcoute(prt);
			}
		}
	}
	
	/**
	 * Read by log() on any thread; set through change() from the checkbox listeners.
	 */
	private boolean skipHello;
	private boolean skipKeep;
	
	@Override
	public synchronized void log(int level, String log, String xml) {
		
		// Filtering tests only the log text, not the XML, for the message names; a filtered entry
		// is neither queued nor written to the file.
		if (skipHello) {
			boolean isHello = false;
			isHello |= log.contains("HelloRequest");
			isHello |= log.contains("HelloResponse");
			if(isHello) return;
		}
		
		if (skipKeep) {
			boolean isAlive = false;
			isAlive |= log.contains("KeepAlive");
			if(isAlive) return;
		}

		// _out runs before writing, so the first entry after a day change goes into the new day's
		// file.
		this._out();
		LogElement element = new LogElement(level, log, new Timestamp(System.currentTimeMillis()), Thread.currentThread().getName(), 0);
		this.log.offer(element);
		// Only entries carrying XML are written to the daily file and can be shown in the detail
		// pane; write errors are ignored, so logging continues if the file cannot be written.
		if (xml != null && xml.length() > 0) {
			this.xmls.put(element.getSeriel(), xml);
			try {
				this.out.write((new Timestamp(System.currentTimeMillis()).toString() + "\t[" + Thread.currentThread().getName() + "]" + "\t" + log).getBytes());
				this.out.write("\r\n".getBytes());
				this.out.write(xml.getBytes());
				this.out.write("\r\n".getBytes());
				this.out.write("\r\n".getBytes());
				this.out.flush();
			} catch (Exception e) {
			}
		}
		System.out.println("[[ " + element.toString());
		// Every accepted entry trims the queue and schedules a refresh of the list.
		this.afficheLog();
	}

	@Override
	public void logExc(int level, String log, Exception e) {
		StringBuffer buf = new StringBuffer();
		// The stack trace becomes tab-indented lines passed as the XML, so an exception with a
		// non-empty trace is written to the file and shown in the detail pane.
		for (StackTraceElement element : e.getStackTrace()) {
			buf.append("\t\t" + element.toString() + "\r\n");
		}
		this.log(level, e.getClass().getName() + ": " + log, buf.toString());
	}

	/**
	 * Used by the Runnable in afficheLog to reach the list and the queue from inside that
	 * anonymous class.
	 */
	public JList<LogElement> _LogList() {
		return this.listLog;
	}

	public Queue<LogElement> _LogElements() {
		return this.log;
	}

	/**
	 * Synchronized, like log(), so trimming and reading the queue do not interleave with an entry
	 * being added.
	 */
	private synchronized void afficheLog() {
		System.err.println("this.log.size() = " + this.log.size() + "; this.lignesDeLog = " + this.lignesDeLog);
		// The oldest entries are removed first, along with their XML; for example, 130 entries
		// with a limit of 128 drop the two oldest.
		while (this.log.size() > this.lignesDeLog) {
			LogElement elementRetire = this.log.poll();
			this.xmls.remove(elementRetire.getSeriel());
		}
		// The list model is replaced with a snapshot array on the event dispatch thread, even when
		// log() runs on a listener thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Wwks2Main.this._LogList().setModel(new DefaultComboBoxModel<LogElement>(Wwks2Main.this._LogElements().toArray(new LogElement[0])));
			}
		});
	}

	private void sauveLog() {
		// A snapshot is copied first, so entries added while saving are not written.
		ArrayList<LogElement> elements = new ArrayList<LogElement>(this.log);
		try {
			File dir = new File("/temp");
			if (!dir.exists()) {
				dir.mkdir();
			}
			File file = new File("/temp/robolog.txt");
			// The file is overwritten on every save; each entry is followed by its XML between the
			// XML [ and ] LMX markers.
			OutputStream outputStream = new FileOutputStream(file, false);
			for (LogElement element : elements) {
				outputStream.write(element.toString().getBytes());
				outputStream.write("\r\n".getBytes());
				String xml = this.xmls.get(element.getSeriel());
				if (xml != null) {
					outputStream.write("XML [\r\n".getBytes());
					outputStream.write(xml.getBytes());
					outputStream.write("\r\n] LMX\r\n".getBytes());
				}
			}
			outputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void receiveFromListener(IWwksTcpUdpListener listener, WhatsTheFuck whatsTheFuck) {
		// Both callbacks only delegate, so all routing between listeners and the dispatcher
		// connection happens in the Dispatcher.
		this.dispatcher.receiveFromListener(listener, whatsTheFuck);
	}

	@Override
	public void receiveFromConnector(WhatsTheFuck whatsTheFuck) {
		this.dispatcher.receiveFromConnector(whatsTheFuck);
	}

	@Override
	public Integer getTerminal() {
		// Parsed on every call; TERMINAL defaults to 1000, and a non-numeric value makes the
		// Integer constructor throw NumberFormatException.
		return new Integer(this.noyau.getProperty("TERMINAL", "1000"));
	}

	private WwksTcpConnector wwksTcpConnectorRoboter;

	@Override
	public WwksTcpConnector getTcpConnectorRoboter() {
		return this.wwksTcpConnectorRoboter;
	}

	private JList<LogElement> listLog;
	private JTextPane textLog;

	private void selectLog() {
		LogElement element = this.listLog.getSelectedValue();
		System.err.println(element);
		if (element == null)
			return;
		String text = this.xmls.get(element.getSeriel());
		if (text != null) {
			this.textLog.setText(text);
		}
	}

	@Override
	public Integer getPortDistant(Integer portLocal) {
		if (this.writes == null)
			return portLocal;
		Integer portDistant = this.writes.get(portLocal);
		if (portDistant != null)
			return portDistant;
		return portLocal;
	}

	private void loadTableConvert() {
		// Uses the same local-remote pair parsing as display, but reads WRITE without a default.
		this.writes = new HashMap<Integer, Integer>();
		String write = this.noyau.getProperty("WRITE");
		for (String swrite : write.split("\\,")) {
			String[] locDis = swrite.split("\\-");
			this.writes.put(new Integer(locDis[0]), new Integer(locDis[1]));
		}
	}

	private HttpServer httpServer;

	private void startHttpServer() {
		String ishttp = noyau.getProperty("JETTY", "false");
		int jettyPort = 0;
		try {
			// An unparsable JETTY_PORT is logged and turns the server off even when JETTY is true.
			jettyPort = Integer.parseInt(noyau.getProperty("JETTY_PORT", Noyau.JETTY_DEFAULT_PORT));
		} catch (Exception e) {
			ishttp = "false";
			logExc(LOG_LEVEL_ERROR, e.getClass().getName() + " " + e.getMessage(), e);
		}
		if (ishttp.equalsIgnoreCase("true")) {
			log(LOG_LEVEL_WARN, "JETTY actif sur le port " + jettyPort, null);
		} else {
			log(LOG_LEVEL_WARN, "JETTY est inactif", null);
			return;
		}
		
		this.httpServer = new HttpServer();
		try {
			// Two listeners on the same port, one on the host's LAN address and one on loopback,
			// each allowed up to 20 threads.
			String host = InetAddress.getLocalHost().getHostAddress();
			InetAddrPort addrLan = new InetAddrPort(host, jettyPort);
			InetAddrPort addrLocalHost = new InetAddrPort("127.0.0.1", jettyPort);
			SocketListener listenerLanHost = new SocketListener(addrLan);
			SocketListener listenerLocalHost = new SocketListener(addrLocalHost);
			listenerLanHost.setMaxThreads(20);
			listenerLocalHost.setMaxThreads(20);
			this.httpServer.addListener(listenerLanHost);
			this.httpServer.addListener(listenerLocalHost);
			
			HttpContext contextDownload = new HttpContext();
			contextDownload.setContextPath("telechargement/maj/applicatif/archive/");
			contextDownload.setResourceBase("/ipharma/maj/applicatif/");
			ResourceHandler resourceHandler = new ResourceHandler();
			// Both resource contexts turn directory listing off, so only named files are served.
			resourceHandler.setDirAllowed(false);
			contextDownload.addHandler(resourceHandler);
			this.httpServer.addContext(contextDownload);

			HttpContext contextRoot = new HttpContext();
			contextRoot.setContextPath("/");
			contextRoot.setResourceBase("/ipharma/maj/applicatif/");
			ResourceHandler resourceHandlerRoot = new ResourceHandler();
			resourceHandlerRoot.setDirAllowed(false);
			contextRoot.addHandler(resourceHandlerRoot);
			this.httpServer.addContext(contextRoot);

			ServletHandler servlets = new ServletHandler();
			contextRoot.addHandler(servlets);
			servlets.addServlet("BASE", "/BASE/*", BaseServlet.class.getName());
			servlets.addServlet("STOCKINFO", "/STOCKINFO/*", StockInfoServlet.class.getName());

			this.httpServer.start();
			log(LOG_LEVEL_WARN, "Jetty lancé sur " + host + ":" + jettyPort, null);
		} catch (MultiException m) {
			@SuppressWarnings("rawtypes")
			List excep = m.getExceptions();
			for (Object o : excep) {
				Exception e = (Exception) o;
				logExc(LOG_LEVEL_ERROR, e.getClass().getName() + " : " + e.getMessage(), e);
			}
			this.httpServer = null;
		} catch (Exception e) {
			logExc(LOG_LEVEL_ERROR, e.getClass().getName() + " : " + e.getMessage(), e);
			this.httpServer = null;
		}
	}

	private StockInfoResponseParser stockInfoResponseParser = null;
	private String stockInfoResponseRawXml = null;
	
	@Override
	public synchronized void setStockInfoResponse(StockInfoResponseParser parser, String rawXml) {
		this.stockInfoResponseParser = parser;
		this.stockInfoResponseRawXml = rawXml;
	}

	@Override
	public StockInfoResponseParser getStockInfoResponseParser() {
		return this.stockInfoResponseParser;
	}

	@Override
	public String getStockInfoResponseRawXml() {
		return this.stockInfoResponseRawXml;
	}
}
