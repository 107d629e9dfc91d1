/*
 * Provides a Swing preferences panel for editing a list of tunnel definitions, each held as a
 * Properties object of string settings. setPrefs loads copies of the server's "tunnels" vector
 * into the parallel tunnels vector and list model. Selecting a row copies that tunnel's values
 * into the editor fields, and nearly every edit writes all fields back through save_tunnel.
 * getPrefs returns the edited vector to the caller's settings. The preventTunnelSave flag keeps
 * listener callbacks from writing half-loaded fields back into a tunnel, and the channel limits
 * are held at one unless the stored registration reports an Enterprise level above zero.
 */
package branevik.gui.prefs;

import branevik.gui.LOC;
import branevik.handlers.Common;
import branevik.handlers.menuItem;
import branevik.server.ServerStatus;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;

/**
 * Swing panel for editing tunnels: a list with Add, Copy and Remove buttons sits above a tabbed
 * editor for the selected tunnel. Both the list and the editor read and write the same tunnels
 * vector.
 */
public class TunnelConfig extends JPanel
{
	private static final long serialVersionUID = 1L;
	/**
	 * Builds the panel through jbInit. Any exception there is printed and swallowed, so a failure
	 * still leaves a panel, possibly only partly built.
	 */
	public TunnelConfig()
	{
		try
		{
			jbInit();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Holds the display names shown in tunnelList. Index i here must match index i in tunnels, so
	 * every add, remove and rename changes both together.
	 */
	DefaultListModel tunnels_model = new DefaultListModel();
	/**
	 * Holds one Properties per tunnel in list order. The editor reads and writes the element at
	 * the list's selected index.
	 */
	Vector tunnels = new Vector();
	JTabbedPane tunnelConfigTabs = new JTabbedPane(SwingConstants.TOP);
	String lastId = "";
	

	private JButton tunnel_remove = new JButton();
	private JList tunnelList = new JList();
	private JLabel lblTunnelsInfo = new JLabel();
	private JButton tunnel_copy = new JButton();
	private JButton tunnel_add = new JButton();
	private JScrollPane tunnelsScrollPane = new JScrollPane();
	private JLabel lblTunnelName = new JLabel();
	private JTextField tunnelName = new JTextField();
	private JPanel tunnelConfigPanel = new JPanel();
	private JLabel lblDestinationHost = new JLabel();
	private JTextField tunnelDestinationHost = new JTextField();
	private JLabel lblDestinationPort = new JLabel();
	private JTextField tunnelDestinationPort = new JTextField();
	private JLabel lblLocalClientIp = new JLabel();
	private JTextField tunnelLocalServerPort = new JTextField();
	private JPanel tunnelServerPanel = new JPanel();
	private JPanel tunnelClientPanel = new JPanel();
	private JCheckBox tunnelReverse = new JCheckBox();
	private JLabel lblConnectButton = new JLabel();
	private JTextField tunnelConnectButton = new JTextField();
	private JTextField tunnelDisconnectButton = new JTextField();
	private JLabel lblDisconnectButton = new JLabel();
	private JLabel lblRunAfterConnect = new JLabel();
	private JComboBox tunnelRunAfterConnect = new JComboBox();
	private JLabel lblRunBeforeDisconnect = new JLabel();
	private JComboBox tunnelRunBeforeDisconnect = new JComboBox();
	private TitledBorder serverBorder;
	private TitledBorder clientBorder;

	/**
	 * Starts true, so edits and listener callbacks are ignored until a list selection has loaded a
	 * tunnel into the fields. tunnelList_valueChanged raises it again while it refills the fields.
	 */
	boolean preventTunnelSave = true;
	private JRadioButton httpTunnelType = new JRadioButton();
	private JRadioButton sshTunnelType = new JRadioButton();
	private ButtonGroup tunnelType = new ButtonGroup();
	private JPanel httpTunnelOptionsPanel = new JPanel();
	private JTextField channelsInMax;
	private JTextField channelsOutMax;
	JCheckBox autoStart = new JCheckBox();
	private JTextField tunnelBindIp;
	private JTextField stableSeconds;
	private JTextField channelRampUp;
	private final JLabel lblMinFastSpeed = new JLabel();
	private final JTextField minFastSpeed = new JTextField();
	private final JLabel lblMinSlowSpeed = new JLabel();
	private final JTextField minSlowSpeed = new JTextField();
	private final JLabel lblSpacer = new JLabel();
	private final JLabel lblSpeedThresholdPercentage = new JLabel();
	private final JTextField speedThreshold = new JTextField();
	

	/**
	 * Every container here has a null layout and absolute bounds, except the tweaks panel, which
	 * uses a FlowLayout.
	 */
	void jbInit() throws Exception
	{
		// Replaces the model created by the field initializer. The list shows this model, and
		// every other method here works on this same instance.
		tunnels_model = new DefaultListModel();
		tunnelList.setModel(tunnels_model);
		
		serverBorder = new TitledBorder("Server");
		clientBorder = new TitledBorder("Client");
		this.setLayout(null);
		tunnel_remove.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				tunnel_remove_actionPerformed(e);
			}
		});
		tunnel_remove.setText("Remove");
		tunnel_remove.setRolloverEnabled(false);
		tunnel_remove.setHorizontalTextPosition(SwingConstants.RIGHT);
		tunnel_remove.setVisible(true);
		tunnel_remove.setToolTipText("Remove Tunnel.");
		tunnel_remove.setAlignmentY(Component.TOP_ALIGNMENT);
		tunnel_remove.setBounds(new Rectangle(330, 17, 105, 20));
		
		// Single selection gives save_tunnel and the list handlers exactly one index to work with.
		// An index of -1 means nothing is selected, and those handlers then do nothing.
		tunnelList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tunnelList.addListSelectionListener(new javax.swing.event.ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				tunnelList_valueChanged(e);
			}
		});
		lblTunnelsInfo.setBounds(new Rectangle(107, 0, 363, 16));
		lblTunnelsInfo.setText( "Tunnels allow for specific access to services on your network.");
		lblTunnelsInfo.setHorizontalAlignment(SwingConstants.CENTER);
		lblTunnelsInfo.setFont( new Font("Arial", Font.PLAIN, 12));
		tunnel_copy.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				tunnel_copy_actionPerformed(e);
			}
		});
		tunnel_copy.setText("Copy");
		tunnel_copy.setRolloverEnabled(false);

		tunnel_copy.setHorizontalTextPosition(SwingConstants.RIGHT);
		tunnel_copy.setVisible(true);
		tunnel_copy.setToolTipText("Copy / Duplicate Tunnel");
		tunnel_copy.setAlignmentY(Component.TOP_ALIGNMENT);
		tunnel_copy.setBounds(new Rectangle(238, 17, 88, 20));
		tunnel_add.setBounds(new Rectangle(146, 17, 88, 20));
		tunnel_add.setAlignmentY(Component.TOP_ALIGNMENT);
		tunnel_add.setToolTipText("Configure a new tunnel.");
		tunnel_add.setVisible(true);
		tunnel_add.setHorizontalTextPosition(SwingConstants.RIGHT);
		tunnel_add.setRolloverEnabled(false);
		tunnel_add.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				tunnel_add_actionPerformed(e);
			}
		});
		tunnel_add.setText("Add");
		tunnelsScrollPane.setBounds(new Rectangle(7, 40, 568, 100));
		tunnelsScrollPane.setViewportView(tunnelList);
		
		this.add(tunnel_remove, null);
		this.add(lblTunnelsInfo, null);
		this.add(tunnel_copy, null);
		this.add(tunnel_add, null);
		this.add(tunnelsScrollPane, null);
		tunnelConfigPanel.setBounds(new Rectangle(3, 140, 572, 480));
		tunnelConfigPanel.setLayout(null);
		httpTunnelType.setSelected(true);
		httpTunnelType.setText("HTTP(S) Tunnel");
		httpTunnelType.setBounds(new Rectangle(5, 0, 153, 23));
		httpTunnelType.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				httpTunnelType_actionPerformed(e);
			}
		});
		sshTunnelType.setBounds(new Rectangle(151, 0, 245, 23));
		sshTunnelType.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				sshTunnelType_actionPerformed(e);
			}

		});
		sshTunnelType.setText("SSH Port Forwarding (Tunnel)");

		this.add(tunnelConfigPanel, null);
		tunnelConfigPanel.add(httpTunnelType, null);
		tunnelConfigPanel.add(sshTunnelType, null);
		tunnelType.add(httpTunnelType);
		tunnelType.add(sshTunnelType);
		
		tunnelConfigTabs.setBounds(1, 26, 569, 444);
		tunnelConfigPanel.add(tunnelConfigTabs);
		JPanel configTab = new JPanel();
		tunnelConfigTabs.addTab("Config", null, configTab, null);
		configTab.setLayout(null);
		lblTunnelName.setBounds(7, 9, 98, 16);
		configTab.add(lblTunnelName);
		lblTunnelName.setFont( new Font("Arial", Font.PLAIN, 12));
		lblTunnelName.setAlignmentX(Component.CENTER_ALIGNMENT);
		lblTunnelName.setText("Tunnel Name:");
		tunnelName.setBounds(96, 7, 162, 22);
		configTab.add(tunnelName);
		// Name edits are saved on each key release and again on focus loss. save_tunnel also
		// renames the list row, so the list updates as the user types.
		tunnelName.addKeyListener(new KeyAdapter()
		{
			public void keyReleased(KeyEvent e)
			{
				save_tunnel(null);
			}
		});
		tunnelName.addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent e)
			{
				save_tunnel(e);
			}
		});
		tunnelName.setFont( new Font("Arial", Font.PLAIN, 12));
		tunnelName.setToolTipText("This is the name of the tunnel that the user will see, and the name shown in the user manager.");
		autoStart.setToolTipText("Tunnel will start right away without user interaction.");
		
		autoStart.setText("Auto start");
		autoStart.setOpaque(false);
		autoStart.setBounds(444, 4, 143, 22);
		autoStart.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				save_tunnel(null);
			}
		});
		configTab.add(autoStart);
		lblDestinationHost.setBounds(new Rectangle(3, 22, 107, 16));
		lblDestinationHost.setText("Destination Host:");
		lblDestinationHost.setAlignmentX(Component.CENTER_ALIGNMENT);
		lblDestinationHost.setHorizontalAlignment(SwingConstants.RIGHT);
		lblDestinationHost.setFont( new Font("Arial", Font.PLAIN, 12));
		tunnelDestinationHost.setFont( new Font("Arial", Font.PLAIN, 12));
		tunnelDestinationHost.setToolTipText("Destination for where this tunnel connects to.  The server makes an outgoing connection to this location.");
		tunnelDestinationHost.setBounds(new Rectangle(114, 19, 186, 22));
		tunnelDestinationHost.addKeyListener(new java.awt.event.KeyAdapter()
		{
			public void keyReleased(KeyEvent e)
			{
				tunnelDestinationHost_keyReleased(e);
			}
		});
		tunnelDestinationHost.addFocusListener(new java.awt.event.FocusAdapter()
		{
			public void focusLost(FocusEvent e)
			{
				save_tunnel(e);
			}
		});
		tunnelServerPanel.setBounds(6, 32, 539, 47);
		configTab.add(tunnelServerPanel);
		tunnelServerPanel.setBorder(serverBorder);
		tunnelServerPanel.setLayout(null);
		lblDestinationPort.setFont( new Font("Arial", Font.PLAIN, 12));
		lblDestinationPort.setAlignmentX(Component.CENTER_ALIGNMENT);
		lblDestinationPort.setHorizontalAlignment(SwingConstants.TRAILING);
		lblDestinationPort.setText("Port:");
		lblDestinationPort.setBounds(new Rectangle(312, 19, 40, 16));
		tunnelServerPanel.add(lblDestinationPort, null);
		tunnelServerPanel.add(lblDestinationHost, null);
		tunnelServerPanel.add(tunnelDestinationHost, null);
		tunnelDestinationPort.setBounds(new Rectangle(356, 16, 68, 22));
		tunnelDestinationPort.addKeyListener(new java.awt.event.KeyAdapter()
		{
			public void keyReleased(KeyEvent e)
			{
				tunnelDestinationPort_keyReleased(e);
			}
		});
		tunnelDestinationPort.addFocusListener(new java.awt.event.FocusAdapter()
		{
			public void focusLost(FocusEvent e)
			{
				save_tunnel(e);
			}
		});
		tunnelDestinationPort.setFont( new Font("Arial", Font.PLAIN, 12));
		tunnelDestinationPort.setToolTipText("Destination for where this tunnel connects to.  The server makes an outgoing connection to this location.");
		tunnelServerPanel.add(tunnelDestinationPort, null);
		

		lblConnectButton.setBounds(new Rectangle(5, 22, 143, 16));
		lblConnectButton.setText("Connect Button's Text:");
		lblConnectButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		lblConnectButton.setFont( new Font("Arial", Font.PLAIN, 12));
		tunnelConnectButton.setToolTipText("");
		tunnelConnectButton.setFont( new Font("Arial", Font.PLAIN, 12));
		tunnelConnectButton.setBounds(new Rectangle(155, 19, 90, 22));
		tunnelConnectButton.addKeyListener(new java.awt.event.KeyAdapter()
		{
			public void keyReleased(KeyEvent e)
			{
				tunnelConnectButton_keyReleased(e);
			}
		});
		tunnelConnectButton.addFocusListener(new java.awt.event.FocusAdapter()
		{
			public void focusLost(FocusEvent e)
			{
				save_tunnel(e);
			}
		});
		tunnelDisconnectButton.setBounds(new Rectangle(155, 47, 90, 22));
		tunnelDisconnectButton.addKeyListener(new java.awt.event.KeyAdapter()
		{
			public void keyReleased(KeyEvent e)
			{
				tunnelDisconnectButton_keyReleased(e);
			}
		});
		tunnelDisconnectButton.addFocusListener(new java.awt.event.FocusAdapter()
		{
			public void focusLost(FocusEvent e)
			{
				save_tunnel(e);
			}
		});
		tunnelDisconnectButton.setFont( new Font("Arial", Font.PLAIN, 12));
		tunnelDisconnectButton.setToolTipText("");
		lblDisconnectButton.setFont( new Font("Arial", Font.PLAIN, 12));
		lblDisconnectButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		lblDisconnectButton.setText("Disconnect Button's Text:");
		lblDisconnectButton.setBounds(new Rectangle(5, 50, 151, 16));
		lblRunAfterConnect.setFont( new Font("Arial", Font.PLAIN, 12));
		lblRunAfterConnect.setAlignmentX(Component.CENTER_ALIGNMENT);
		lblRunAfterConnect.setText("Run after connecting:");
		lblRunAfterConnect.setBounds(new Rectangle(6, 92, 143, 16));
		tunnelRunAfterConnect.setBounds(new Rectangle(160, 87, 374, 27));
		tunnelRunAfterConnect.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				tunnelRunAfterConnect_actionPerformed(e);
			}
		});
		lblRunBeforeDisconnect.setBounds(new Rectangle(6, 125, 155, 16));
		lblRunBeforeDisconnect.setText("Run before disconnecting:");
		lblRunBeforeDisconnect.setAlignmentX(Component.CENTER_ALIGNMENT);
		lblRunBeforeDisconnect.setFont( new Font("Arial", Font.PLAIN, 12));
		tunnelRunBeforeDisconnect.setBounds(new Rectangle(160, 120, 374, 27));
		tunnelRunBeforeDisconnect.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				tunnelRunBeforeDisconnect_actionPerformed(e);
			}
		});
		lblLocalClientIp.setHorizontalAlignment(SwingConstants.RIGHT);
		lblLocalClientIp.setFont(new Font("Arial", Font.PLAIN, 12));
		lblLocalClientIp.setAlignmentX(Component.CENTER_ALIGNMENT);
		lblLocalClientIp.setText("Local Client IP:");
		lblLocalClientIp.setBounds(new Rectangle(5, 22, 107, 16));
		tunnelClientPanel.setBounds(6, 81, 539, 57);
		configTab.add(tunnelClientPanel);
		tunnelClientPanel.setBorder(clientBorder);
		tunnelClientPanel.setLayout(null);

		tunnelClientPanel.add(lblLocalClientIp, null);
		tunnelReverse.setText("Reverse?");
		tunnelReverse.setBounds(new Rectangle(388, 20, 100, 22));
		tunnelReverse.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				tunnelReverse_actionPerformed(e);
			}
		});

		// The bind IP field, like the tweak fields below, saves only on key release and has no
		// focus listener.
		tunnelBindIp = new JTextField();
		tunnelBindIp.setToolTipText("This is the local IP the tunnel will bind to.");
		tunnelBindIp.setFont(new Font("Arial", Font.PLAIN, 12));
		tunnelBindIp.setBounds(115, 19, 125, 22);
		tunnelBindIp.addKeyListener(new KeyAdapter() {
			 @Override
			 public void keyReleased(KeyEvent e) {
				 save_tunnel(null);
			 }
		});
		tunnelClientPanel.add(tunnelBindIp);

		JLabel lblPort = new JLabel();
		lblPort.setText("Port:");
		lblPort.setFont(new Font("Arial", Font.PLAIN, 12));
		lblPort.setAlignmentX(Component.CENTER_ALIGNMENT);
		lblPort.setBounds(243, 22, 47, 16);
		tunnelClientPanel.add(lblPort);
		tunnelLocalServerPort.setBounds(new Rectangle(283, 20, 105, 22));
		tunnelLocalServerPort.addKeyListener(new java.awt.event.KeyAdapter()
		{
			public void keyReleased(KeyEvent e)
			{
				tunnelLocalServerPort_keyReleased(e);
			}
		});
		tunnelLocalServerPort.addFocusListener(new java.awt.event.FocusAdapter()
		{
			public void focusLost(FocusEvent e)
			{
				save_tunnel(e);
			}
		});
		tunnelLocalServerPort.setFont( new Font("Arial", Font.PLAIN, 12));
		tunnelLocalServerPort.setToolTipText("This is the local port the user will connect to on their machine to reach the destination host:port.");
		tunnelClientPanel.add(tunnelLocalServerPort, null);
		tunnelClientPanel.add(tunnelReverse, null);


		// Uses a centered FlowLayout, so the tweak labels and fields wrap in insertion order
		// within the fixed 539-pixel width instead of sitting at absolute positions.
		JPanel tweaksPanel = new JPanel();
		tweaksPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Tweaks (advanced settings)", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		tweaksPanel.setBounds(6, 135, 539, 100);
		configTab.add(tweaksPanel);
		tweaksPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

		JLabel lblStableSeconds = new JLabel();
		lblStableSeconds.setText("Stable Seconds:");
		lblStableSeconds.setHorizontalAlignment(SwingConstants.RIGHT);
		lblStableSeconds.setFont(new Font("Arial", Font.PLAIN, 12));
		lblStableSeconds.setAlignmentX(Component.CENTER_ALIGNMENT);
		tweaksPanel.add(lblStableSeconds);
		stableSeconds = new JTextField();
		stableSeconds.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				save_tunnel(null);
			}
		});
		stableSeconds.setPreferredSize(new Dimension(34, 28));
		stableSeconds.setToolTipText("Number of seconds to build an average speed for a single connection.  Once we hit this time, then we start adding channels.  When stable seconds is reached, we give a one time channel ramp up of 2x, then honor the channel ramp up.");
		stableSeconds.setFont(new Font("Arial", Font.PLAIN, 12));
		tweaksPanel.add(stableSeconds);

		JLabel lblChannelRampUp = new JLabel();
		lblChannelRampUp.setText("Channel Ramp Up:");
		lblChannelRampUp.setHorizontalAlignment(SwingConstants.TRAILING);
		lblChannelRampUp.setFont(new Font("Arial", Font.PLAIN, 12));
		lblChannelRampUp.setAlignmentX(Component.CENTER_ALIGNMENT);
		tweaksPanel.add(lblChannelRampUp);
		channelRampUp = new JTextField();
		channelRampUp.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				save_tunnel(null);
			}
		});
		channelRampUp.setPreferredSize(new Dimension(34, 28));
		channelRampUp.setToolTipText("When we add channels, how many do we add at a time.");
		channelRampUp.setFont(new Font("Arial", Font.PLAIN, 12));
		tweaksPanel.add(channelRampUp);
		lblMinFastSpeed.setText("Min fast speed:");
		lblMinFastSpeed.setHorizontalAlignment(SwingConstants.TRAILING);
		lblMinFastSpeed.setFont(new Font("Arial", Font.PLAIN, 12));
		lblMinFastSpeed.setAlignmentX(Component.CENTER_ALIGNMENT);
		tweaksPanel.add(lblMinFastSpeed);
		minFastSpeed.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				save_tunnel(null);
			}
		});
		minFastSpeed.setToolTipText("Speed per channel must be at least this or we won't bother adding channels.");
		minFastSpeed.setPreferredSize(new Dimension(54, 28));
		minFastSpeed.setFont(new Font("Arial", Font.PLAIN, 12));
		tweaksPanel.add(minFastSpeed);
		// A blank label of spaces takes up width in the flow row and so moves where the fields
		// after it are placed.
		lblSpacer.setText("                     ");
		lblSpacer.setHorizontalAlignment(SwingConstants.TRAILING);
		lblSpacer.setFont(new Font("Arial", Font.PLAIN, 12));
		lblSpacer.setAlignmentX(Component.CENTER_ALIGNMENT);
		tweaksPanel.add(lblSpacer);
		lblMinSlowSpeed.setText("Min slow speed:");
		lblMinSlowSpeed.setHorizontalAlignment(SwingConstants.TRAILING);
		lblMinSlowSpeed.setFont(new Font("Arial", Font.PLAIN, 12));
		lblMinSlowSpeed.setAlignmentX(Component.CENTER_ALIGNMENT);
		tweaksPanel.add(lblMinSlowSpeed);
		minSlowSpeed.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				save_tunnel(null);
			}
		});
		minSlowSpeed.setToolTipText("If speed is less than this, we start dropping channels. (Tunnel is likely idle)");
		minSlowSpeed.setPreferredSize(new Dimension(54, 28));
		minSlowSpeed.setFont(new Font("Arial", Font.PLAIN, 12));
		tweaksPanel.add(minSlowSpeed);
		lblSpeedThresholdPercentage.setText("Speed threshold percentage:");
		lblSpeedThresholdPercentage.setHorizontalAlignment(SwingConstants.TRAILING);
		lblSpeedThresholdPercentage.setFont(new Font("Arial", Font.PLAIN, 12));
		lblSpeedThresholdPercentage.setAlignmentX(Component.CENTER_ALIGNMENT);
		tweaksPanel.add(lblSpeedThresholdPercentage);
		speedThreshold.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				save_tunnel(null);
			}
		});
		speedThreshold.setToolTipText("Percentage that the speed must be under before we will add a new channel.");
		speedThreshold.setPreferredSize(new Dimension(34, 28));
		speedThreshold.setFont(new Font("Arial", Font.PLAIN, 12));
		tweaksPanel.add(speedThreshold);

		

		httpTunnelOptionsPanel.setBounds(6, 239, 539, 156);
		configTab.add(httpTunnelOptionsPanel);
		httpTunnelOptionsPanel.setLayout(null);
		httpTunnelOptionsPanel.add(lblConnectButton, null);
		httpTunnelOptionsPanel.add(tunnelConnectButton, null);
		JLabel lblDefaultInChannels = new JLabel();
		lblDefaultInChannels.setText("In Channels:");
		lblDefaultInChannels.setFont(new Font("Arial", Font.PLAIN, 12));
		lblDefaultInChannels.setAlignmentX(Component.CENTER_ALIGNMENT);
		lblDefaultInChannels.setBounds(255, 22, 90, 16);
		httpTunnelOptionsPanel.add(lblDefaultInChannels);
		channelsInMax = new JTextField();
		// The channel limit fields save both on focus loss and on key release. Each save runs the
		// Enterprise check in save_tunnel.
		channelsInMax.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				save_tunnel(e);
			}
		});
		channelsInMax.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				save_tunnel(null);
			}
		});
		channelsInMax.setToolTipText("Maximum that the tunnel can grow to, or the user can adjust it to.");
		channelsInMax.setFont(new Font("Arial", Font.PLAIN, 12));
		channelsInMax.setBounds(341, 18, 33, 22);
		httpTunnelOptionsPanel.add(channelsInMax);
		httpTunnelOptionsPanel.add(lblDisconnectButton, null);
		httpTunnelOptionsPanel.add(tunnelDisconnectButton, null);
		JLabel lblDefaultOutChannels = new JLabel();
		lblDefaultOutChannels.setText("Out Channels:");
		lblDefaultOutChannels.setFont(new Font("Arial", Font.PLAIN, 12));
		lblDefaultOutChannels.setAlignmentX(Component.CENTER_ALIGNMENT);
		lblDefaultOutChannels.setBounds(255, 50, 95, 16);
		httpTunnelOptionsPanel.add(lblDefaultOutChannels);
		channelsOutMax = new JTextField();
		channelsOutMax.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				save_tunnel(e);
			}
		});
		channelsOutMax.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				save_tunnel(null);
			}
		});
		channelsOutMax.setToolTipText("Maximum that the tunnel can grow to, or the user can adjust it to.");
		channelsOutMax.setFont(new Font("Arial", Font.PLAIN, 12));
		channelsOutMax.setBounds(341, 46, 33, 22);
		httpTunnelOptionsPanel.add(channelsOutMax);
		httpTunnelOptionsPanel.add(lblRunAfterConnect, null);
		httpTunnelOptionsPanel.add(tunnelRunAfterConnect, null);
		httpTunnelOptionsPanel.add(lblRunBeforeDisconnect, null);
		httpTunnelOptionsPanel.add(tunnelRunBeforeDisconnect, null);

		// Each menuItem carries display text and a value. save_tunnel stores the value, and
		// tunnelList_valueChanged matches the stored value against it, so the empty value is what
		// "No Action" stands for. Adding the first item to an empty combo selects it and fires an
		// action event. preventTunnelSave is still true at that point, so the resulting
		// save_tunnel call returns at once.
		tunnelRunAfterConnect.addItem(new menuItem(LOC.G("No Action"), LOC.G("No Action"), ""));
		tunnelRunAfterConnect.addItem(new menuItem(LOC.G("Mac Open AFP://"), LOC.G("Mac Open AFP://"), "open_afp"));
		tunnelRunAfterConnect.addItem(new menuItem(LOC.G("Mac Open SMB://"), LOC.G("Mac Open SMB://"), "open_smb"));
		tunnelRunAfterConnect.addItem(new menuItem(LOC.G("Mac Open VNC://"), LOC.G("Mac Open VNC://"), "open_vnc"));
		tunnelRunAfterConnect.addItem(new menuItem(LOC.G("Open HTTP://"), LOC.G("Open HTTP://"), "open_http"));
		// The before-disconnect combo has only the "No Action" entry, so save_tunnel always stores
		// an empty runBeforeDisconnect from it.
		tunnelRunBeforeDisconnect.addItem(new menuItem(LOC.G("No Action"), LOC.G("No Action"), ""));

	}

	/**
	 * Removes the selected tunnel from both the vector and the list model at the same index, which
	 * keeps them parallel. Without a selection (index -1), nothing happens.
	 */
	void tunnel_remove_actionPerformed(ActionEvent e)
	{
		lastId = "";
		int i = tunnelList.getSelectedIndex();
		if (i >= 0)
		{
			tunnels.removeElementAt(i);
			tunnels_model.removeElementAt(i);
		}
	}

	/**
	 * Duplicates the selected tunnel and appends the copy to the end of both collections. The list
	 * name is the original's, so two rows show the same name until one is renamed. The selection
	 * stays on the original.
	 */
	void tunnel_copy_actionPerformed(ActionEvent e)
	{
		lastId = "";
		int i = tunnelList.getSelectedIndex();
		if (i >= 0)
		{
			Properties p = (Properties) tunnels.elementAt(i);
			Properties pp = new Properties();
			// Common.deepClone fills pp from p. The copy then gets a fresh id from
			// Common.makeBoundary(5), so it does not share the original's id.
			Common.deepClone(pp, p);
			pp.put("id", Common.makeBoundary(5));
			tunnels.addElement(pp);
			tunnels_model.addElement(pp.getProperty("name"));
		}
	}
	
	/**
	 * Loads the selected tunnel into every editor field, then shows or hides panels to suit its
	 * type. Missing tweak settings fall back to the same defaults that tunnel_add writes, for
	 * example stableSeconds "5" and speedThreshold "60", so a tunnel without those keys displays
	 * the same values as a new one.
	 */
	void tunnelList_valueChanged(ListSelectionEvent e)
	{
		int i = tunnelList.getSelectedIndex();
		if (i >= 0)
		{
			// Setting a combo's selected index fires its action listener, which calls save_tunnel.
			// Raising the flag first stops that call from writing the other, not yet refreshed
			// fields over this tunnel.
			preventTunnelSave = true;

			Properties tunnel = (Properties) tunnels.elementAt(i);
			// A missing tunnelType counts as "HTTP". Both radio buttons are in one ButtonGroup, so
			// selecting one deselects the other.
			httpTunnelType.setSelected(tunnel.getProperty("tunnelType", "HTTP").equals("HTTP"));
			sshTunnelType.setSelected(tunnel.getProperty("tunnelType", "HTTP").equals("SSH"));
			tunnelName.setText(tunnel.getProperty("name"));
			tunnelReverse.setSelected(tunnel.getProperty("reverse").equals("true"));
			tunnelDestinationHost.setText(tunnel.getProperty("destIp"));
			tunnelDestinationPort.setText(tunnel.getProperty("destPort"));
			tunnelLocalServerPort.setText(tunnel.getProperty("localPort"));
			tunnelBindIp.setText(tunnel.getProperty("bindIp", "0.0.0.0"));
			stableSeconds.setText(tunnel.getProperty("stableSeconds", "5"));
			channelRampUp.setText(tunnel.getProperty("channelRampUp", "1"));
			minFastSpeed.setText(tunnel.getProperty("minFastSpeed", "100"));
			minSlowSpeed.setText(tunnel.getProperty("minSlowSpeed", "10"));
			speedThreshold.setText(tunnel.getProperty("speedThreshold", "60"));
			tunnelConnectButton.setText(tunnel.getProperty("buttonConnect"));
			tunnelDisconnectButton.setText(tunnel.getProperty("buttonDisconnect"));
			autoStart.setSelected(tunnel.getProperty("run", "true").equals("true"));
			// Without an Enterprise registration, the stored tunnel is forced to one channel each
			// way before display. No dialog is shown here.
			if (!isEnterprise(false)) {
				tunnel.put("channelsInMax", "1");
				tunnel.put("channelsOutMax", "1");
			}
			channelsInMax.setText(tunnel.getProperty("channelsInMax", "1"));
			channelsOutMax.setText(tunnel.getProperty("channelsOutMax", "1"));
			// Each combo starts at "No Action", and the loop then selects the item whose value
			// equals the stored string. No break is taken, so a later match would win. A stored
			// value with no match, such as one from another setup, leaves index 0. For example,
			// "open_vnc" selects index 3.
			tunnelRunAfterConnect.setSelectedIndex(0);
			for (int x = 0; x < tunnelRunAfterConnect.getItemCount(); x++) {
				if (((menuItem) tunnelRunAfterConnect.getItemAt(x)).getVal().toString().equals(tunnel.getProperty("runAfterConnect", ""))) {
					tunnelRunAfterConnect.setSelectedIndex(x);
				}
			}
			tunnelRunBeforeDisconnect.setSelectedIndex(0);
			for (int x = 0; x < tunnelRunBeforeDisconnect.getItemCount(); x++) {
				if (((menuItem) tunnelRunBeforeDisconnect.getItemAt(x)).getVal().toString().equals(tunnel.getProperty("runBeforeDisconnect", ""))) {
					tunnelRunBeforeDisconnect.setSelectedIndex(x);
				}
			}
			// Saving is enabled again only after all fields and both combos hold this tunnel's
			// values. From here on, edits write back into the element at index i.
			preventTunnelSave = false;
			// For SSH, the HTTP options panel is hidden and the server panel is shown only when
			// Reverse is not ticked. The client panel keeps whatever visibility it had. For HTTP,
			// all three panels are shown. In both cases a second tab, if present, is removed.
			if (sshTunnelType.isSelected()) {
				if (tunnelConfigTabs.getTabCount() > 1) {
					tunnelConfigTabs.remove(1);
				}
				httpTunnelOptionsPanel.setVisible(false);
				tunnelServerPanel.setVisible(!tunnelReverse.isSelected());
			} else if (httpTunnelType.isSelected()) {
				if (tunnelConfigTabs.getTabCount() > 1) {
					tunnelConfigTabs.remove(1);
				}
				httpTunnelOptionsPanel.setVisible(true);
				tunnelServerPanel.setVisible(true);
				tunnelClientPanel.setVisible(true);
			}
		}
	}
	
	/**
	 * Appends a new tunnel with a full set of default keys and adds "New Tunnel" to the list.
	 * Neither the list selection nor the editor changes, so the user must select the row to edit
	 * it.
	 */
	void tunnel_add_actionPerformed(ActionEvent e)
	{
		Properties tunnel = new Properties();
		tunnel.put("id", Common.makeBoundary(5));
		tunnel.put("tunnelType", "HTTP");
		tunnel.put("name", "New Tunnel");
		tunnel.put("reverse", "false");
		// "configurable" is set here but not read or edited anywhere in this panel. Any copy made
		// later carries it along.
		tunnel.put("configurable", "false");
		tunnel.put("destIp", "");
		tunnel.put("destPort", "0");
		tunnel.put("localPort", "0");
		tunnel.put("bindIp", "0.0.0.0");
		tunnel.put("stableSeconds", "5");
		tunnel.put("channelRampUp", "1");
		tunnel.put("minFastSpeed", "100");
		tunnel.put("minSlowSpeed", "10");
		tunnel.put("speedThreshold", "60");
		tunnel.put("buttonConnect", "Connect");
		tunnel.put("buttonDisconnect", "Disconnect");
		tunnel.put("runAfterConnect", "");
		tunnel.put("runBeforeDisconnect", "");
		tunnel.put("run", "true");
		tunnel.put("channelsInMax", "1");
		tunnel.put("channelsOutMax", "1");

		tunnels.addElement(tunnel);
		tunnels_model.addElement("New Tunnel");
	}


	/**
	 * Writes every editor field into the tunnel at the selected list index, renames its list row,
	 * and updates panel visibility. The FocusEvent argument is not used, so callers pass either
	 * the event or null.
	 */
	void save_tunnel(FocusEvent e) {

		// Skips everything while a tunnel is being loaded, and before any row has been selected
		// since the panel was built.
		if (preventTunnelSave) {
			return;
		}

		int i = tunnelList.getSelectedIndex();
		if (i >= 0)
		{


			Properties tunnel = (Properties) tunnels.elementAt(i);
			if (httpTunnelType.isSelected()) {
				tunnel.put("tunnelType", "HTTP");
			}
			if (sshTunnelType.isSelected()) {
				tunnel.put("tunnelType", "SSH");
			}
			tunnel.put("name", tunnelName.getText());
			tunnel.put("reverse", "" + tunnelReverse.isSelected());
			tunnel.put("destIp", tunnelDestinationHost.getText());
			tunnel.put("destPort", tunnelDestinationPort.getText());
			tunnel.put("localPort", tunnelLocalServerPort.getText());
			tunnel.put("bindIp", tunnelBindIp.getText());
			tunnel.put("stableSeconds", stableSeconds.getText());
			tunnel.put("channelRampUp", channelRampUp.getText());
			tunnel.put("minFastSpeed", minFastSpeed.getText());
			tunnel.put("minSlowSpeed", minSlowSpeed.getText());
			tunnel.put("speedThreshold", speedThreshold.getText());
			tunnel.put("buttonConnect", tunnelConnectButton.getText());
			tunnel.put("buttonDisconnect", tunnelDisconnectButton.getText());
			// Stores the value of the selected menuItem, not its display text. An empty string
			// therefore stands for "No Action".
			tunnel.put("runAfterConnect", ((menuItem) tunnelRunAfterConnect.getSelectedItem()).getVal().toString());
			tunnel.put("runBeforeDisconnect", ((menuItem) tunnelRunBeforeDisconnect.getSelectedItem()).getVal().toString());
			tunnel.put("run", "" + autoStart.isSelected());
			
			// Joins the two channel texts. "1" and "1" give "11", which means the defaults are in
			// place, so isEnterprise is called with showDialog false and no message appears. Any
			// other pair, for example "4" and "2" giving "42", lets an unregistered user see the
			// error dialog on that save.
			String all = channelsInMax.getText()+channelsOutMax.getText();
			// Only an Enterprise level above zero stores the typed limits. Otherwise both limits
			// are stored as "1", while the fields keep showing what was typed until the row is
			// reloaded.
			if (isEnterprise(!all.equals("11"))) {
				tunnel.put("channelsInMax", channelsInMax.getText());
				tunnel.put("channelsOutMax", channelsOutMax.getText());
			} else {
				tunnel.put("channelsInMax", "1");
				tunnel.put("channelsOutMax", "1");
			}



			// Keeps the list row's text in step with the name field on every save.
			tunnels_model.setElementAt(tunnelName.getText(), i);

			// Repeats the visibility rules from tunnelList_valueChanged, so a change to the type
			// radio or the Reverse box takes effect at once.
			if (sshTunnelType.isSelected()) {
				if (tunnelConfigTabs.getTabCount() > 1) {
					tunnelConfigTabs.remove(1);
				}
				httpTunnelOptionsPanel.setVisible(false);
				tunnelServerPanel.setVisible(!tunnelReverse.isSelected());
			}
			else if (httpTunnelType.isSelected()) {
				if (tunnelConfigTabs.getTabCount() > 1) {
					tunnelConfigTabs.remove(1);
				}
				httpTunnelOptionsPanel.setVisible(true);
				tunnelServerPanel.setVisible(true);
				tunnelClientPanel.setVisible(true);
			}
		}
	}


	/**
	 * Called for user choices and also for programmatic index changes during loading. In the
	 * latter case preventTunnelSave makes the call a no-op.
	 */
	void tunnelRunAfterConnect_actionPerformed(ActionEvent e)
	{
		save_tunnel(null);
	}


	void tunnelRunBeforeDisconnect_actionPerformed(ActionEvent e)
	{
		save_tunnel(null);
	}

	void tunnelReverse_actionPerformed(ActionEvent e)
	{
		save_tunnel(null);
	}

	void tunnelName_keyReleased(KeyEvent e)
	{
		save_tunnel(null);
	}

	void tunnelLocalServerPort_keyReleased(KeyEvent e)
	{
		save_tunnel(null);
	}

	void tunnelDestinationHost_keyReleased(KeyEvent e)
	{
		save_tunnel(null);
	}


	void tunnelDestinationPort_keyReleased(KeyEvent e)
	{
		save_tunnel(null);
	}

	void tunnelConnectButton_keyReleased(KeyEvent e)
	{
		save_tunnel(null);
	}

	void tunnelDisconnectButton_keyReleased(KeyEvent e)
	{
		save_tunnel(null);
	}
	
	/**
	 * Choosing SSH saves tunnelType "SSH" and hides the HTTP options through save_tunnel's
	 * visibility step.
	 */
	void sshTunnelType_actionPerformed(ActionEvent e) {
		save_tunnel(null);
	}
	/**
	 * Returns true only when the registration access level for "E", parsed as an integer, is above
	 * zero. It reads the name, email and code from ServerStatus and registers them on a new Common
	 * before asking for that level. Any exception, including a non-numeric level, is logged
	 * through Common.debug at level 0 and gives false.
	 */
	public boolean isEnterprise(boolean showDialog) {
		
		try { 

			Common common_code = new Common();
			String name = ServerStatus.SG("registration_name");
			String email = ServerStatus.SG("registration_email");
			String code = ServerStatus.SG("registration_code");
			common_code.register(name, email, code);
			// The code is read from ServerStatus a second time here rather than reusing the local
			// variable. Both reads use the same key.
			int enterpriseLevel = Integer.parseInt(common_code.getRegistrationAccess("E", ServerStatus.SG("registration_code")));
			
			// Throwing sends levels of zero or below into the same catch path as real failures, so
			// every negative outcome returns false the same way.
			if (enterpriseLevel <= 0)  throw new Exception("Not enterprise:"+enterpriseLevel);
			return true;

		} catch (Exception ee) {
			Common.debug(0, ee);
			// The dialog is shown only when the caller asks for it. tunnelList_valueChanged never
			// asks, and save_tunnel asks only when the channel values differ from "1" and "1".
			if (showDialog) {
				JOptionPane
				.showMessageDialog(
						this,
						"" + LOC.G("Multiple channels are only available for Enterprise licenses of BraneVik."),
						"Sorry!", JOptionPane.ERROR_MESSAGE);
			}
			return false;
		}
	}

	
	/**
	 * Choosing HTTP saves tunnelType "HTTP" and shows the HTTP options, server and client panels.
	 */
	void httpTunnelType_actionPerformed(ActionEvent e)
	{
		save_tunnel(null);
	}

	/**
	 * Replaces the panel's tunnels with the result of Common.CLONE on the settings' "tunnels"
	 * vector, or on an empty vector if none is stored. It rebuilds the list names from that
	 * result. The selection and editor fields are not refreshed here.
	 */
	public void setPrefs(Properties server_settings)
	{
		tunnels_model.clear();

		tunnels = (Vector) server_settings.get("tunnels");
		if (tunnels == null)
			tunnels = new Vector();
		tunnels = (Vector) Common.CLONE(tunnels);
		// Walks backward and inserts each name at position 0, so the model ends in vector order.
		// For [A, B, C], C is inserted, then B before it, then A, giving [A, B, C].
		for (int x = tunnels.size() - 1; x >= 0; x--)
		{
			Properties p = (Properties) tunnels.elementAt(x);
			String add_str = p.getProperty("name");

			tunnels_model.insertElementAt(add_str, 0);
		}
	}

	/**
	 * Stores the result of Common.CLONE on the current tunnels vector under "tunnels". Anything
	 * the editor changed, including channel limits forced to "1", goes out with it.
	 */
	public void getPrefs(Properties server_settings)
	{
		server_settings.put("tunnels", Common.CLONE(tunnels));
	}

}
