/*
 * Discovers peer nodes and exchanges JSON messages with them over one of three transports chosen
 * by start(): DNS-SD registration and browsing, Wi-Fi Direct service discovery with a group
 * connection, or a WebSocket server or client. Known nodes, the local one among them, sit in the
 * shared nodes map keyed by service name. addService and removeService update that map, open or
 * close a per-node socket in the AudioSocketManager and report joins and leaves to the
 * ServiceChannel on the UI thread. createOutMessage builds outgoing messages tagged with a numeric
 * type, and processReceived parses incoming ones and dispatches on that type. A daemon timer pings
 * remote nodes, drops those that stop answering and, for WebSockets, retries the connection when
 * no remote node is left. start() must run before the methods that read nodes, and stop() tears
 * the transports down in a fixed order.
 */
package com.zalrizo.chord;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;

import com.github.druk.dnssd.BrowseListener;
import com.github.druk.dnssd.DNSSD;
import com.github.druk.dnssd.DNSSDBindable;
import com.github.druk.dnssd.DNSSDException;
import com.github.druk.dnssd.DNSSDRegistration;
import com.github.druk.dnssd.DNSSDService;
import com.github.druk.dnssd.RegisterListener;
import com.github.druk.dnssd.ResolveListener;
import com.github.druk.dnssd.TXTRecord;
import com.zalrizo.personalmobileradio.RadioConstants;
import com.zalrizo.personalmobileradio.utils.DeviceInfo;
import com.zalrizo.personalmobileradio.utils.Logger;
import com.zalrizo.personalmobileradio.service.ServiceChannel;
import com.zalrizo.personalmobileradio.service.ServiceItem;
import com.zalrizo.personalmobileradio.d.AudioSocketManager;
import com.zalrizo.personalmobileradio.d.AudioSocketListener;
import com.zalrizo.personalmobileradio.d.SocketSendException;
import com.zalrizo.personalmobileradio.views.NodeItem;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages discovery of other nodes and data connections to them over DNS-SD, Wi-Fi Direct or WebSockets.
 */
public class ChordManager implements WifiP2pManager.ConnectionInfoListener, WifiP2pManager.DnsSdServiceResponseListener,
        WifiP2pManager.DnsSdTxtRecordListener, WifiP2pManager.PeerListListener,
        AudioSocketListener {

    private final static String TAG = "ChordManager";
    private String localServiceName;
    private String localIp;
    private int port;
    private String stationName;
    /**
     * addService sets it to -99 before each socket open and replaces it with -20 or -21 when the
     * open throws; the value read right after that step is what onNodeJoined receives.
     */
    private static int errorCode;// used to send error-code to UI-entities. Related with UI error messages
    private boolean started;// is server/client started

    private DNSSD dnssd;
    /**
     * Handles returned by register and browse in startDnsSd; stop() stops them and then nulls
     * them, so a second stop() skips them.
     */
    DNSSDService dnssdRegistration;
    DNSSDService dnssdBrowser;
    private WifiStateListener networkListener;
    /**
     * Built anew by each initWebsocketNetwork call in server mode; its onStart callback adds the
     * local node and reports started.
     */
    private WebSocketServer wsServer;
    /**
     * Built anew by each initWebsocketNetwork call in client mode; it talks to one server only, so
     * every send goes to that server whatever node is named.
     */
    WebSocketClient wsClient;

    private StatusListener listener;
    /**
     * start() creates it anew as a ConcurrentHashMap, so the ping timer thread can iterate it
     * while discovery and WebSocket callbacks add or remove entries. The key is the exact name
     * given to addService. It stays null until start() runs; getServiceNames and getRemoteNodes
     * check for that, the other readers do not.
     */
    private Map<String, ServiceItem> nodes;
    /**
     * Singleton slot filled by getInstance and cleared by reset().
     */
    private static ChordManager instance;
    private Activity activity;
    private int interfaceType;// 0 - DNS-SD, 1 - Wi-Fi Direct, 2 - WebSocket
    private int networkState;
    private int sampleRate;
    private ServiceChannel serviceChannel;

    private BroadcastReceiver wifiReceiver;
    private Looper looper;
    private IntentFilter p2pIntentFilter;
    private P2pReceiver p2pReceiver;
    private WifiP2pManager p2pManager;
    private WifiP2pManager.Channel p2pChannel;
    private boolean p2pConnected;// local device is connected to a Wi-Fi Direct peer
    private boolean groupOwner;
    private LocalDeviceInfo localDeviceInfo;
    /**
     * Owns the sockets used by the non-WebSocket transports: addService opens one per node,
     * removeService closes it and stop() releases them all. The WebSocket classes also use it to
     * find a socket by local address for audio playback.
     */
    private AudioSocketManager messageSender;
    private boolean wsServerMode; // true=server and false=wsclient
    WifiManager.MulticastLock multicastLock = null;

    PingTask pingTask;
    Timer pingTimer;
    /**
     * Serves as both the timer period and the silence threshold. A node is pinged only when its
     * timestamp is older than one interval, so a node stamped at 10000 ms is next pinged by a tick
     * after 14000 ms.
     */
    int pingIntervalMs = 4000;
    /**
     * The Wi-Fi Direct DNS-SD service added by startWifiDirect; stop() removes it and nulls it so
     * that a later stop() skips removal.
     */
    private WifiP2pServiceInfo localP2pService;

    /**
     * The Wi-Fi receiver is created here, so registerWifiReceiver works before start(). Nodes,
     * port and local IP stay unset until start() runs.
     */
    public ChordManager(Activity activity, ServiceChannel serviceChannel, String name) {
        this.activity = activity;
        this.serviceChannel = serviceChannel;
        this.stationName = name;
        messageSender = new AudioSocketManager();
        createWifiReceiver();
    }

    /**
     * Returns the shared instance, creating it on the first call.
     */
    public static ChordManager getInstance(Activity activity, ServiceChannel serviceChannel, String stationName) {
        // Arguments count only on the first call; later calls return the same object whatever they
        // pass, until reset() clears the slot.
        if (instance == null) {
            instance = new ChordManager(activity, serviceChannel, stationName);
        }
        return instance;
    }

    /**
     * Build out message which will be sent to external WIFI stations
     */
    private String createOutMessage(byte[] audioBytes, int msgType) {
        // Each message is a JSON object whose key "t" holds msgType. Only types 0, 6 and 1 add a
        // body, so types 2, 4 and 5 go out with the type alone.
        Logger.debug(TAG, "createOutMessage() messageType: " + msgType
                + ", bytes-size: " + (audioBytes != null ? audioBytes.length : null));
        JSONObject json = new JSONObject();
        JSONObject jsonContext = null;
        Object audioData = null;
        try {
            json.put("t", msgType);
            // Type 0 announces the local node: service name, interface type, sample rate,
            // compression as 1 or 0, listening port and local IP. processReceived reads "sn" and
            // "p" back from "c" to add the sender.
            if (msgType == 0) {
                jsonContext = new JSONObject();
                jsonContext.put("sn", localServiceName);
                jsonContext.put("it", interfaceType);
                jsonContext.put("a_r", sampleRate);
                jsonContext.put("a_cp", serviceChannel.isCompressed() ? 1 : 0);
                jsonContext.put("p", port);
                jsonContext.put("i", localIp);
                json.put("c", jsonContext);
            } else if (msgType == 6) {
                jsonContext = new JSONObject();
                jsonContext.put("sn", localServiceName);
                json.put("c", jsonContext);
            } else if (msgType == 1) {
                try {
                    audioData = org.java_websocket.util.Base64.encodeBytes(audioBytes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                json.put("d", audioData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Null goes back to the caller on a JSON error. sendBytesToNodes checks for it; the
            // other callers pass the result straight on.
            return null;
        }
        String outMessage = json.toString();
        Logger.debug(TAG, "createOutMessage() out-msg: " + outMessage);
        return outMessage;
    }

    /**
     * Only clears the singleton slot and does not call stop(), so the old instance's timer,
     * receivers and transports keep running unless they were stopped before.
     */
    public static void reset() {
        instance = null;
    }

    /**
     * WifiManager is called only when the requested state differs from the current one; the two
     * early returns cover the two matching cases.
     */
    public static void setWifiEnabled(Context context, boolean enabled) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean isCurrentlyEnabled = wifi.isWifiEnabled();
        if (!isCurrentlyEnabled && !enabled)
            return;
        if (isCurrentlyEnabled && enabled)
            return;
        wifi.setWifiEnabled(enabled);
    }

    /**
     * Synchronized with addService so that the check and the update of nodes are not interleaved
     * between discovery, WebSocket and timer threads. Unknown names are ignored, so a second loss
     * or leave report for the same node does nothing.
     */
    private synchronized void removeService(final String serviceName, final String reason) {
        if (nodes.containsKey(serviceName)) {
            final ServiceItem item = nodes.remove(serviceName);
            Logger.debug(TAG, "removeService() serviceName: " + serviceName
                    + ", services list size now: " + nodes.size() + " removing-reason: " + reason);
            // The socket is closed from the removed item's own name, ip and port before the UI
            // hears of it.
            messageSender.closeSocket(item.getServiceName(), item.getIp(), item.getPort());
            // ServiceChannel callbacks are posted to the UI thread because callers run on network,
            // broadcast or timer threads.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    serviceChannel.onNodeLeft(item, reason);
                }
            });
        }
    }

    /**
     * Duplicate names are skipped by exact key. The first registration wins, and a later call with
     * a new ip or port does not update it.
     */
    private synchronized void addService(final String serviceName, final String ip,
                                          final int port, Map<String, String> message, Object data) {
        Logger.debug(TAG, "addService() name: " + serviceName
                + ", port: " + port + ", ip: " + ip);
        if (!nodes.containsKey(serviceName)) {
            // Substring test: any name that contains localServiceName is marked local, including
            // localServiceName itself as added by the WebSocket and Wi-Fi Direct paths.
            final boolean isLocal = serviceName.contains(localServiceName);
            final ServiceItem item = new ServiceItem(serviceName, ip, port, message, isLocal, data);
            nodes.put(serviceName, item);
            Logger.debug(TAG, "addService() new service name: " + serviceName
                    + ", services list size now: " + nodes.size());
            Logger.debug(TAG, "So far added nodes count: " + nodes.size() + "  (including local node/service).");
            Logger.debug(TAG, "my local service: " + localServiceName + ", new service: " + serviceName);
            // -99 stays when openSocket returns normally; -20 replaces it for an unknown host and
            // -21 for a socket error.
            errorCode = -99;
            try {
                messageSender.openSocket(serviceName, ip, this, port, sampleRate, isLocal);
            } catch (UnknownHostException e) {
                errorCode = -20;
            } catch (SocketException e) {
                errorCode = -21;
            }
            // Copied into a final local because the runnable runs later on the UI thread, and by
            // then another addService may have overwritten the static field.
            final int status = errorCode;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    serviceChannel.onNodeJoined(item.getServiceName(), isLocal, ip, port, status);
                }
            });
        } else {
            Logger.debug(TAG, "addService() SKIPPING, already added service with name: " + serviceName);
        }
    }

    private void setStarted(boolean started) {
        this.started = started;
    }

    /**
     * @param isWifiConnectedNow  True if wifi is connected now.
     * @param connectedWifiInfoAP information about connected router.
     */
    private void onWifiConnectionChanged(boolean isWifiConnectedNow, WifiInfo connectedWifiInfoAP) {
        // Only a Wi-Fi loss while this device runs a WebSocket server with no connected clients
        // marks the server as not running. That makes isClosed() true, so the next ping tick with
        // no remote nodes calls reconnectWebsocketServer, which restarts the server.
        if (!isWifiConnectedNow && interfaceType == 2 && wsServerMode) {
            if (wsServer != null && !wsServer.hasClients()) {
                Logger.debug(TAG, "onWIFIConnection2NetworkChanged() WS set server as closed");
                wsServer.running = false;
            }
        }
    }

    /**
     * Sends the same text to each listed node in order and stops at the first socket exception,
     * returning false; nodes after the failing one get nothing. An empty list returns true.
     */
    private boolean sendBatch(List<NodeItem> nodeItems, String outMessage) {
        Logger.debug(TAG, "sendDataToSocketBatch() nodes-count: " + nodeItems.size());
        Logger.debug(TAG, "sendDataToSocketBatch() final message size in bytes to send size: " + outMessage.getBytes().length);
        try {
            for (NodeItem item : nodeItems) {
                sendDataToSocket(item.name, outMessage);
            }
        } catch (SocketException e) {
            Logger.info(TAG, "socket exception 1: " + e.getMessage());
            return false;
        } catch (SocketSendException e) {
            Logger.info(TAG, "socket exception 2: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns 0 at once. The outcome arrives later through onStart or onOpen, or, on a first
     * attempt that fails, through listener.onError with code 9 on the UI thread. Reconnect
     * attempts fail without a callback so the ping timer can try again on a later tick.
     */
    private int initWebsocketNetwork(final boolean isReconnecting) {
        Logger.debug(TAG, "initWebsocketNetwork() isReconnect: " + isReconnecting);
        final String ip = localIp;
        // The WebSocket transport uses a fixed port and overwrites the free port picked in
        // start(), so server and client meet without discovery.
        port = 63300;
        // WebSocketServer.run() blocks for as long as the server lives, so both modes run on a
        // thread of their own.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable failedRunnable = new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(localServiceName, 9);
                    }
                };
                if (wsServerMode) {
                    Logger.debug(TAG, "Init WS stuff for Server: address " + ip + ", port " + port);
                    // Binds to the local IP read in start(). Address reuse lets a restarted server
                    // bind the same port again while the old socket is still closing.
                    wsServer = new WebSocketServer(new InetSocketAddress(ip, port));
                    wsServer.setReuseAddr(true);
                    try {
                        wsServer.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (!isReconnecting) {
                            activity.runOnUiThread(failedRunnable);
                        }
                    }
                } else {
                    // The client gets the server address from ServiceChannel. connect() returns
                    // before the handshake, so only a malformed URI is caught here; later failures
                    // reach WebSocketClient.onError.
                    String serverAddress = serviceChannel.getServerAddress();
                    try {
                        wsClient = new WebSocketClient(serverAddress, port);
                        wsClient.setReuseAddr(true);
                        wsClient.connect();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                        if (!isReconnecting) {
                            activity.runOnUiThread(failedRunnable);
                        }
                    }
                }
            }

        }).start();
        return 0;
    }

    /**
     * The node is found by substring match on its name. For WebSockets the server sends on the
     * connection stored as the node's data, the client sends to its single server, and both report
     * true. Other transports hand the text's bytes, in the platform default charset, to
     * AudioSocketManager with the node's ip and port and return its result.
     */
    private boolean sendDataToSocket(String serviceName, String outMessage)
            throws SocketSendException, SocketException {
        ServiceItem node = getNodeByServiceName(serviceName);
        Logger.debug(TAG, "sendDataToSocket() for node: " + serviceName + ", ip " + node.getIp() + ", msg-text: " + outMessage);
        if (interfaceType == 2) {
            if (wsServerMode) {
                Logger.debug(TAG, "sending audio to ws client... " + node.getIp() + ": " + node.getPort());
                wsServer.sendMessage((WebSocket) node.getData(), outMessage);
            } else {// if wifiClient
                Logger.debug(TAG, "sending audio to ws server...");
                wsClient.sendMessage(outMessage);
            }
            return true;
        } else {
            byte[] bytes = outMessage.getBytes();
            return messageSender.sendData(bytes, serviceName, node.getIp(), node.getPort());
        }
    }

    /**
     * Android throws IllegalArgumentException when the receiver is not registered, so swallowing
     * it lets destroy() and stop() both call this.
     */
    private void unregisterWifiReceiver(Context context) {
        if (wifiReceiver != null) {
            try {
                context.unregisterReceiver(wifiReceiver);
            } catch (IllegalArgumentException e) {
            }
        }
        // The P2P receiver is unregistered as well, and that call also nulls p2pReceiver.
        unregisterP2pReceiver();
    }

    /**
     * Returns 6 when there is no local IP, 7 when registration or browsing throws, and 0 once both
     * requests are made. started is set only later, in serviceRegistered.
     */
    private int startDnsSd() {
        if (localIp == null || (localIp != null && localIp.length() == 0)) {
            Logger.debug(TAG, "ip is null or empty");
            return 6;
        }
        // One DNSSD object per start, shared by register, browse and every resolve below.
        dnssd = new DNSSDBindable(activity);
        try {
            TXTRecord txtRecord = new TXTRecord();
            // The station name travels in the TXT record; resolved peers read it back under the
            // same key.
            txtRecord.set("ATTR_KEY_STNAME", stationName);
            // The service is registered with the local IP as host and the free port chosen in
            // start().
            dnssdRegistration = dnssd.register(0, 0, localServiceName, "_pmr._tcp",
                    null, localIp, port, txtRecord, new RegisterListener() {
                        @Override
                        public void operationFailed(DNSSDService service, int errorCode) {
                            Logger.error(TAG, "error " + errorCode);
                            listener.onError(localServiceName, errorCode);
                        }

                        @Override
                        public void serviceRegistered(DNSSDRegistration registration, int flags,
                                                      String serviceName, String regType, String domain) {
                            Logger.info(TAG, "Registered service successfully >> serviceName  " + serviceName + ", reqType " + regType +
                                    ", domain: " + domain);
                            setStarted(true);
                            listener.onStarted(serviceName, port, localIp);
                        }
                    });
        } catch (DNSSDException e) {
            Logger.error(TAG, "error", e);
            return 7;
        }
        try {
            // Browsing the same type also finds this device's own registration, which addService
            // then marks as local.
            dnssdBrowser = dnssd.browse("_pmr._tcp",
                    new BrowseListener() {
                        @Override
                        public void serviceFound(DNSSDService browser, int flags, int ifIndex,
                                                 final String serviceName, String regType, String domain) {
                            Logger.info(TAG, "Found service >> serviceName:" + serviceName + "reqType: " + regType +
                                    ", domain: " + domain);
                            try {
                                // Each found service is resolved to get host, port and TXT record
                                // before it is added.
                                dnssd.resolve(flags, ifIndex, serviceName, regType, domain,
                                        new ResolveListener() {
                                            @Override
                                            public void serviceResolved(DNSSDService resolver,
                                                                        int flags, int ifIndex, String fullName, String hostName, int port, Map<String, String> txtRecord) {
                                                String name = fullName;
                                                String serviceType = "_pmr._tcp";
                                                // fullName is split at its last colon and the colon
                                                // stays in the name: "node:rest" gives name "node:"
                                                // and type "rest". Without a colon the whole string
                                                // becomes the name.
                                                int i = fullName.lastIndexOf(":");
                                                if (i != -1) {
                                                    name = fullName.substring(0, i + 1);
                                                    serviceType = fullName.substring(i + 1);
                                                }
                                                Logger.debug(TAG, "serviceResolved() serviceName: "
                                                        + name + ", hostIPAddress: " + hostName
                                                        + ", port: " + port + ", serviceType: " + serviceType);
                                                // The remote station name is read only for logging;
                                                // this local shadows the field.
                                                String stationName = txtRecord.get("ATTR_KEY_STNAME");
                                                Logger.debug(TAG, "station-name: " + stationName);
                                                // Everything after the last dot of the host name is
                                                // dropped, so "host.local" gives "host"; a name
                                                // without a dot is used whole.
                                                int lastDot = hostName.lastIndexOf(".");
                                                String ip;
                                                if (lastDot != -1) {
                                                    ip = hostName.substring(0, lastDot);
                                                } else {
                                                    ip = hostName;
                                                }
                                                addService(name, ip, port, txtRecord, null);
                                            }

                                            @Override
                                            public void operationFailed(DNSSDService service, int errorCode) {
                                                Logger.debug(TAG, "operationFailed() errorCode: " + errorCode);
                                            }
                                        });
                            } catch (DNSSDException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void serviceLost(DNSSDService browser, int flags, int ifIndex,
                                                String serviceName, String regType, String domain) {
                            Logger.info(TAG, "serviceLost() lost serviceName: " + serviceName
                                    + ", domain: " + domain);
                            // The node is removed under the name the browser reports for the lost
                            // service.
                            removeService(serviceName, "DISCONNECTED_BY_NETWORK");
                        }

                        @Override
                        public void operationFailed(DNSSDService service, int errorCode) {
                            Logger.error(TAG, "operationFailed() error: " + errorCode);
                        }
                    });
        } catch (DNSSDException e) {
            Logger.error(TAG, "error", e);
            return 7;
        }
        return 0;
    }

    /**
     * Returns 0 at once. The setup runs as a chain of ActionListener callbacks, each step started
     * only from the previous step's onSuccess: clear local services, add this service, set the
     * DNS-SD listeners, clear service requests, add a request, discover peers, then discover
     * services. A failure stops the chain and is logged at every step but the first.
     */
    private int startWifiDirect() {
        p2pManager = (WifiP2pManager) activity.getSystemService(Context.WIFI_P2P_SERVICE);
        // The channel is initialized with the looper given to setLooper.
        p2pChannel = p2pManager.initialize(activity, looper, null);
        // The filter is built once and reused on later starts.
        if (p2pIntentFilter == null) {
            // actions needed for p2p wifi
            p2pIntentFilter = new IntentFilter();
            p2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            p2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            p2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            p2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        }
        localDeviceInfo = new LocalDeviceInfo();
        // stop() nulls the receiver, so a restart creates a new one here.
        if (p2pReceiver == null) {
            p2pReceiver = new P2pReceiver();
        }
        registerP2pReceiver();
        p2pManager.clearLocalServices(p2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                // The local P2P service advertises the device model, a fixed port value, a status
                // and the local IP in its TXT record.
                Map<String, String> txtMap = new HashMap<>();
                txtMap.put("name", Build.MODEL);
                txtMap.put("port", String.valueOf(1999));
                txtMap.put("status", "available");
                txtMap.put("ip", DeviceInfo.getLocalIp(true));
                localP2pService = WifiP2pDnsSdServiceInfo.newInstance(localServiceName, "_pmr._tcp", txtMap);
                p2pManager.addLocalService(p2pChannel, localP2pService, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Logger.debug(TAG, "addLocalService() SUCCESS");
                        // This object receives both the service and the TXT record callbacks from
                        // P2P DNS-SD discovery.
                        p2pManager.setDnsSdResponseListeners(p2pChannel, ChordManager.this, ChordManager.this);
                        p2pManager.clearServiceRequests(p2pChannel, new WifiP2pManager.ActionListener() {
                            @Override
                            public void onSuccess() {
                                Logger.debug(TAG, "clearServiceRequests() SUCCESS");
                                p2pManager.addServiceRequest(p2pChannel, WifiP2pDnsSdServiceRequest.newInstance(), new WifiP2pManager.ActionListener() {
                                    @Override
                                    public void onSuccess() {
                                        Logger.debug(TAG, "addServiceRequest() SUCCESS");
                                        // Peer results do not come back through this listener:
                                        // they come through the PEERS_CHANGED broadcast, which
                                        // calls requestPeers, which in turn calls
                                        // onPeersAvailable.
                                        p2pManager.discoverPeers(p2pChannel, new WifiP2pManager.ActionListener() {
                                            @Override
                                            public void onSuccess() {
                                                Logger.debug(TAG, "discoverPeers() SUCCESS");
                                                p2pManager.discoverServices(p2pChannel, new WifiP2pManager.ActionListener() {
                                                    @Override
                                                    public void onSuccess() {
                                                        Logger.debug(TAG, "discoverServices() SUCCESS");
                                                    }

                                                    @Override
                                                    public void onFailure(int code) {
                                                        Logger.debug(TAG, "discoverServices() onFailure code " + code);
                                                        if (code == WifiP2pManager.P2P_UNSUPPORTED) {
                                                            Logger.debug(TAG, "discoverServices() P2P isn't supported on this device.");
                                                        } else if (code == WifiP2pManager.BUSY) {
                                                            Logger.debug(TAG, "discoverServices() device is BUSSY");
                                                        } else {
                                                            Logger.debug(TAG, "discoverServices() internal error");
                                                        }
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onFailure(int code) {
                                                Logger.debug(TAG, "discoverPeers() onFailure code " + code);

                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure(int code) {
                                        Logger.debug(TAG, "addServiceRequest() onFailure code " + code);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(int code) {
                                Logger.debug(TAG, "clearServiceRequests() onFailure code " + code);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int code) {
                        Logger.debug(TAG, "addLocalService() onFailure code " + code);
                    }
                });
            }

            @Override
            public void onFailure(int arg0) {
            }
        });
        return 0;
    }

    /**
     * Restarts the WebSocket side only when started is set and the endpoint reports closed; server
     * mode also needs a valid Wi-Fi connection. Each guard returns without a message because the
     * ping timer calls this on every tick that finds no remote nodes.
     */
    private void reconnectWebsocketServer() {
        Logger.debug(TAG, "reConnectWebsocketServer()");
        if (!started) {
            return;
        }
        if (wsServerMode) {
            if (wsServer == null) {
                return;
            }
            Logger.debug(TAG, "WS server mWsServer.isClosed() " + wsServer.isClosed());
            if (!wsServer.isClosed()) {
                return;
            }
            if (getWifiInfo(activity) == null) {
                return;
            }
            try {
                wsServer.stop();// the closed server still holds its port
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            if (wsClient == null) {
                return;
            }
            Logger.debug(TAG, "WS client mWsClient.isClosed() " + wsClient.isClosed());
            if (!wsClient.isClosed()) {
                return;
            } else {
                Logger.debug(TAG, "recconeting to ws server now....");
            }
        }
        // The reconnect flag keeps a failed attempt from reporting error code 9 again.
        initWebsocketNetwork(true);
    }

    /**
     * One receiver serves the three actions registered in registerWifiReceiver. Supplicant changes
     * report connect or disconnect; the Wi-Fi state extra reports enable or disable.
     */
    private void createWifiReceiver() {
        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                // A null listener is only logged; the calls below still use it, so
                // setNetworkListener has to run before the receiver is registered.
                if (networkListener == null) {
                    Logger.debug(TAG, "Oppsss! networkListener object is NULL! Check your code.");
                }
                if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    if (wifi != null) {
                        WifiInfo connectedWifiInfoAP = wifi.getConnectionInfo();
                        if (connectedWifiInfoAP != null) {
                            // A network id of -1 means no configured network is connected, and
                            // that is reported as a disconnect.
                            boolean validConnection = connectedWifiInfoAP.getNetworkId() != -1;
                            if (validConnection) {
                                Logger.debug(TAG, "connected to router " + connectedWifiInfoAP.getSSID());
                                onWifiConnectionChanged(true, connectedWifiInfoAP);
                                networkListener.onConnected(0, connectedWifiInfoAP.getSSID());
                                Logger.debug(TAG, "WIFI connected to network " + connectedWifiInfoAP.getSSID());
                            } else {
                                Logger.debug(TAG, "WIFI disconnected to network/router");
                                onWifiConnectionChanged(false, null);
                                networkListener.onDisconnected(0);
                            }
                        }
                    }
                }
                // The extra defaults to UNKNOWN on actions that do not carry it, so only
                // WIFI_STATE_CHANGED reaches these branches.
                if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    Logger.debug(TAG, "Wifi is off");
                    networkListener.onWifiStateChanged(false);
                } else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    Logger.debug(TAG, "Wifi is on");
                    networkListener.onWifiStateChanged(true);
                }
            }
        };

    }

    /**
     * Only the WebSocket transport sends a type 6 leave message here. The server sends it on each
     * remote node's stored connection; the client sends it once to its server if any remote node
     * is known. Other transports send nothing.
     */
    private void notifyNodesOnExit() {
        if (interfaceType == 2) {
            String msg = createOutMessage(null, 6);
            if (wsServerMode) { // server
                if (wsServer != null) {
                    // Remote nodes exclude the local one, which has no connection to send on.
                    ArrayList<ServiceItem> clients = getRemoteNodes();
                    for (ServiceItem client : clients) {
                        WebSocket connection = (WebSocket) client.getData();
                        Logger.debug(TAG, "WS SERVER notifyNodesOnExitNetwork() client-node-name " + client.getServiceName());
                        wsServer.sendMessage(connection, msg);
                    }
                }
            } else {
                if (wsClient != null) {
                    ArrayList<ServiceItem> clients = getRemoteNodes();
                    if (clients.size() > 0) {
                        ServiceItem client = clients.get(0);
                        Logger.debug(TAG, "WS CLIENT notifyNodesOnExitNetwork() service-node-name " + client.getServiceName());
                        wsClient.send(msg);
                    }
                }
            }
        }
    }

    /**
     * Runs on the Timer's thread, not the UI thread.
     */
    private class PingTask extends TimerTask {
        @Override
        public void run() {
            pingNodes();
        }
    }

    /**
     * Starts periodic pinging of remote nodes; nodes that stop responding are removed.
     */
    private void startPingTimer() {
        // Any earlier timer is cancelled first, so repeated start() calls leave a single timer.
        // The daemon Timer does not keep the process alive, and the first run comes one interval
        // after scheduling.
        Logger.debug(TAG, "start ping timer");
        stopPingTimer();
        pingTask = new PingTask();
        pingTimer = new Timer(true);
        pingTimer.scheduleAtFixedRate(pingTask, pingIntervalMs, pingIntervalMs);
    }

    /**
     * Timer.cancel lets a running task finish but schedules no more. The null field is what stop()
     * tests to decide whether anything is running.
     */
    private void stopPingTimer() {
        Logger.debug(TAG, "stop ping timer");
        if (pingTimer != null) {
            pingTimer.cancel();
        }
        pingTimer = null;
    }

    /**
     * On each tick, a WebSocket transport with no remote node tries to reconnect. When more than
     * one node exists (the local one plus at least one remote), each remote node silent for over
     * an interval gets a type 4 ping and its counter goes up; processReceived resets the counter
     * on any message from its IP.
     */
    private void pingNodes() {
        if (!hasRemoteNodes()) {
            Logger.debug(TAG, "try to reconnect to ws server");
            if (interfaceType == 2) {
                reconnectWebsocketServer();
            }
        }
        if (nodes.entrySet().size() > 1) {
            long now = System.currentTimeMillis();
            Set<Map.Entry<String, ServiceItem>> entries = nodes.entrySet();
            for (Map.Entry<String, ServiceItem> entry : entries) {
                ServiceItem client = entry.getValue();
                boolean localNode = client.isLocal();
                if (!localNode) {// ping remote nodes only
                    // The counter counts unanswered pings. After three, the next tick that reaches
                    // the node removes it, and the loop stops there, so at most one node is
                    // dropped per tick.
                    if (client.getCount() < 3) {
                        if (now > client.getTimestamp() + pingIntervalMs) {
                            String msg = createOutMessage(null, 4);
                            client.increment();
                            try {
                                // A failed send is printed and still counted, so an unreachable
                                // node is removed after the same number of attempts.
                                sendDataToSocket(client.getServiceName(), msg);
                            } catch (SocketException | SocketSendException e) {
                                e.printStackTrace();
                            }
                            Logger.debug(TAG, "PING: node-name " + client.getServiceName() + ", attempts " + client.getCount());
                        }
                    } else {
                        Logger.debug(TAG, client.getCount() + "PING: !!!!!! attempts finished. Node not available - FORCE DISCONNETING NOE " + client.getServiceName());
                        removeService(client.getServiceName(), "DISCONNECTED_NO_PING_RESPONSE");
                        break;
                    }
                }
            }
        }
    }

    //===================================PUBLIC METHODS BELOW========================

    public int start(int interfaceType, StatusListener listener, int sampleRate) {
        // Stores the parameters, resets nodes, picks a port, reads the local IP and starts the
        // ping timer, then dispatches on interfaceType: 0 starts DNS-SD, 1 Wi-Fi Direct and 2
        // WebSocket. Any other value returns 5 without a transport, though the timer has already
        // started.
        Logger.debug(TAG, "start() for interfaceType: " + interfaceType + ", sampleRate: " + sampleRate);
        this.interfaceType = interfaceType;
        this.listener = listener;
        this.sampleRate = sampleRate;
        // Nodes from an earlier run are dropped here without closing their sockets or telling the
        // UI.
        this.nodes = new ConcurrentHashMap<>();
        localServiceName = getAppServiceName();
        // Server or client mode is read once per start and decides the WebSocket role and which
        // endpoint stop() closes.
        wsServerMode = serviceChannel.isServer();
        ServerSocket testPort = null;
        try {
            // A ServerSocket on port 0 makes the system pick a free port. It is closed right away
            // so the transport can bind that port itself; if it cannot be opened, the fixed
            // fallback port is used.
            testPort = new ServerSocket(0);// get free port from system
        } catch (IOException e) {
            e.printStackTrace();
        }
        port = testPort != null ? testPort.getLocalPort() : 63300;
        if (testPort != null) {
            try {
                testPort.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // If the lookup throws, localIp keeps its earlier value.
            localIp = DeviceInfo.getLocalIp(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.debug(TAG, "Local IP address: " + localIp);
        // An all-zero local address is replaced by a fixed hotspot address.
        if (localIp.contains("0.0.0.0")) {
            Logger.debug(TAG, "***************** FOUND LOCAL IP 0.0.0.0, TRYING TO GET REAL IP FOR THIS HOT SPOT");
            localIp = "192.168.43.1";
        }
        Logger.debug(TAG, "final local IP address: " + localIp);
        startPingTimer();
        if (this.interfaceType == 0) {
            return startDnsSd();
        }
        else if (this.interfaceType == 1) {
            return startWifiDirect();
        }
        else if (this.interfaceType == 2) {
            return initWebsocketNetwork(false);
        }
        return 5;
    }

    /**
     * Returns the first node whose name contains the argument, not only an exact match, so "node"
     * also finds "node:" from the DNS-SD path. Iteration order is not defined, so with several
     * matches any one may come back; null when none match.
     */
    public ServiceItem getNodeByServiceName(String serviceName) {
        Set<Map.Entry<String, ServiceItem>> entries = nodes.entrySet();
        for (Map.Entry<String, ServiceItem> entry : entries) {
            ServiceItem node = entry.getValue();
            if (node.getServiceName().contains(serviceName)) {
                return node;
            }
        }
        return null;
    }

    public void setNetworkState(int networkState) {
        this.networkState = networkState;
    }

    /**
     * Only unregisters the receivers; the timer and transports keep running unless stop() is
     * called.
     */
    public void destroy(Context context) {
        unregisterWifiReceiver(context);
    }

    /**
     * Used only when startWifiDirect initializes the P2P channel.
     */
    public void setLooper(Looper looper) {
        this.looper = looper;
    }

    public void setNetworkListener(WifiStateListener networkListener) {
        this.networkListener = networkListener;
    }

    /**
     * AudioSocketManager reports socket events here, and they are forwarded as a closed audio
     * socket.
     */
    @Override
    public void onEvent(String nodeName, String ip, String message) {
        serviceChannel.onAudioSocketClosed(nodeName, ip, message);
    }

    /**
     * A type 2 ring message carries only its type.
     */
    public boolean sendRingToNodes(List<NodeItem> nodeItems) {
        String outMsg = createOutMessage(null, 2);
        return sendBatch(nodeItems, outMsg);
    }

    /**
     * A null message from createOutMessage returns false without sending anything.
     */
    public boolean sendBytesToNodes(List<NodeItem> nodeItems, byte[] audioBytes) {
        String outMsg = createOutMessage(audioBytes, 1);
        if (outMsg != null) {
            return sendBatch(nodeItems, outMsg);
        } else {
            return false;
        }
    }

    /**
     * Handles every message received, whether from AudioSocketManager sockets or from either
     * WebSocket class. The sender is identified by IP. A known node has its ping counter reset and
     * its stored name replaces the name passed in, which the WebSocket callers pass as null. Only
     * type 1 returns data (the decoded audio), which the WebSocket callers play themselves; every
     * other case returns null.
     */
    @Override
    public byte[] processReceived(String serviceName, String hostIPAddress,
                                  byte[] data, Object connection) {
        Logger.debug(TAG, "onSocketDataReceived() node "
                + serviceName + ", ip " + hostIPAddress + ", data-length: " + data.length);
        ServiceItem node = getNodeByIp(hostIPAddress);
        if (node != null) {
            // Any message counts as a sign of life, so the ping counter is reset before the type
            // is even parsed.
            node.resetCount();// reset counter here on socket level
            serviceName = node.getServiceName();
        }
        String text = null;
        try {
            text = new String(data, 0, data.length, "UTF-8");
            Logger.debug(TAG, "JSON: " + text);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            JSONObject json = new JSONObject(text);
            // optInt gives 0 when "t" is missing, so a JSON object without a type is handled as
            // metadata.
            int type = json.optInt("t");
            Logger.debug(TAG, "msg-type: " + type + ", json-text length: " + text.length());
            // ServiceChannel hears of every parsed message before the type-specific handling
            // below.
            serviceChannel.onDataReceived(serviceName, hostIPAddress, type);
            if (type == 0) {
                // Only Wi-Fi Direct and WebSocket add nodes from metadata; DNS-SD nodes come from
                // resolve. The IP used is the one the message came from, and the connection is
                // stored so that the server can later send to this node.
                if (interfaceType == 1 ||
                        interfaceType == 2) {
                    Logger.debug(TAG, "received meta-data for Wifi Direct or Webscoket >> data: " + text);
                    JSONObject jsonContext = json.getJSONObject("c");
                    String remoteServiceName = jsonContext.getString("sn");
                    int port = jsonContext.getInt("p");
                    String announcedIp = jsonContext.getString("i");
                    Logger.debug(TAG, "serviceName " + remoteServiceName + ", ip " + hostIPAddress + ", port " + port);
                    addService(remoteServiceName, hostIPAddress, port, null, connection);
                    // The announced name replaces the passed one so onMetaDataReceived gets the
                    // sender's own service name.
                    serviceName = remoteServiceName;
                }
                serviceChannel.onMetaDataReceived(serviceName, hostIPAddress, null);
            } else if (type == 2) {
                serviceChannel.onRingCallReceived(serviceName, hostIPAddress);
            } else if (type == 1) {
                String base64String = json.optString("d");
                Logger.debug(TAG, "[receiving] audio-b64 text: " + base64String);
                if (base64String != null && base64String.length() > 0) {
                    // The sender encodes with the WebSocket library's standard Base64, which
                    // Android's decoder reads with DEFAULT flags.
                    byte[] decode = Base64.decode(base64String, Base64.DEFAULT);
                    serviceChannel.onAudioSamplesReceived(serviceName, hostIPAddress, decode);
                    return decode;
                }
            } else if (type == 6) {
                JSONObject jsonContext = json.getJSONObject("c");
                String leavingServiceName = jsonContext.getString("sn");
                // The node is removed by the exact name it announced; an unknown name does
                // nothing.
                removeService(leavingServiceName, "DISCONNECTED_BY_LEAVING_MSG");
            } else if (type == 4) {
                Logger.debug(TAG, "<<<< received PING request");
                // The pong (type 5) goes back to the sender by name; its counter was already reset
                // above.
                String msg = createOutMessage(null, 5);
                try {
                    sendDataToSocket(serviceName, msg);
                } catch (SocketException | SocketSendException e) {
                    e.printStackTrace();
                }
            } else if (type == 5) {
                Logger.debug(TAG, "<<<< received PONG response on my PING");
            } else {
                Logger.debug(TAG, "onSocketDataReceived() not recognized msg-type, found: " + type);
            }
        } catch (JSONException e) {
            Logger.error(TAG, "onSocketDataReceived() Can't convert received text to JSON Object >> error " + e.getMessage());
        }
        return null;
    }

    /**
     * Exact IP match, first hit in iteration order; null when no node has that IP.
     */
    public ServiceItem getNodeByIp(String ip) {
        Set<Map.Entry<String, ServiceItem>> entries = nodes.entrySet();
        for (Map.Entry<String, ServiceItem> entry : entries) {
            ServiceItem node = entry.getValue();
            if (node.getIp().equals(ip)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Lists transport codes 0 and 2 only, though start() also accepts 1.
     */
    public ArrayList<Integer> getSupportedTypes() {
        ArrayList<Integer> types = new ArrayList<>();
        types.add(0);
        types.add(2);
        return types;
    }

    /**
     * The P2P receiver is registered only when the current interface type is 1, and
     * registerP2pReceiver does nothing once p2pReceiver is null.
     */
    public void registerWifiReceiver(Context context) {
        // Register Intent Receiver for WIFI
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        context.registerReceiver(wifiReceiver, filter);
        if (interfaceType == 1) {
            registerP2pReceiver();
        }
    }

    /**
     * Returns null unless a configured network is connected; reconnectWebsocketServer uses this as
     * its test for "Wi-Fi connected".
     */
    public WifiInfo getWifiInfo(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            WifiInfo connectedWifiInfoAP = wifi.getConnectionInfo();
            if (connectedWifiInfoAP != null) {
                boolean validConnection = connectedWifiInfoAP.getNetworkId() != -1;
                if (validConnection) {
                    Logger.debug(TAG, "wifiInfo() ssid name " + connectedWifiInfoAP.getSSID());
                    return connectedWifiInfoAP;
                }
            }
        }
        return null;
    }

    public String getLocalIp() {
        return localIp;
    }


    /**
     * Exact key lookup, unlike the substring match of getNodeByServiceName; null when not found.
     */
    public String getNodeIpAddress(String serviceName) {
        if (nodes.containsKey(serviceName)) {
            ServiceItem node = nodes.get(serviceName);
            Logger.debug(TAG, "found node " + serviceName + ", details: " + node.toString());
            return node.getIp();
        }
        Logger.debug(TAG, "getNodeIpAddress() not found ip for node " + serviceName);
        return null;
    }

    /**
     * -1 marks an unknown node.
     */
    public int getNodePort(String serviceName) {
        if (nodes.containsKey(serviceName)) {
            return nodes.get(serviceName).getPort();
        }
        return -1;
    }

    /**
     * Returns false only when started is clear and no ping timer exists. Since start() always
     * creates the timer, even a start whose transport never reported success gets torn down. Leave
     * messages go out before any connection closes.
     */
    public boolean stop() {
        Logger.debug(TAG, ">>>>>>>>>>>>>>>  stop() START LOG <<<<<<<<<<<<<<<<<");
        if (!started && pingTimer == null) {
            Logger.debug(TAG, "stop() NOTHING TO STOP, SERVICE WAS NOT REGISTERED");
            return false;
        }
        stopPingTimer();
        // 1/ send leaving messages to remote connected nodes
        try {
            // Exceptions while notifying are swallowed so the cleanup below always runs.
            notifyNodesOnExit();
        } catch (Exception e) {
        }

        //2/ cleanup local stuff
        unregisterWifiReceiver(activity);

        //3/ clear DNS-SD zeroConf
        if (dnssdRegistration != null) {
            dnssdRegistration.stop();
        }
        dnssdRegistration = null;
        Logger.debug(TAG, "stop() local service " + localServiceName + " stopped OK");
        if (dnssdBrowser != null) {
            dnssdBrowser.stop();
        }
        dnssdBrowser = null;
        Logger.debug(TAG, "stop() discovery service stopped OK");

        //4/ clear wifi-direct with all registered services
        if (p2pManager != null) {
            // Empty listeners: the results of these P2P teardown calls are ignored.
            p2pManager.cancelConnect(p2pChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(int reason) {
                }
            });
            if (localP2pService != null) {
                p2pManager.removeLocalService(p2pChannel, localP2pService, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(int reason) {
                    }
                });
                localP2pService = null;
            }
            p2pManager.stopPeerDiscovery(p2pChannel, new WifiP2pManager.ActionListener() {

                @Override
                public void onSuccess() {
                    Logger.debug(TAG, "stopPeerDiscovery() SUCC!");
                }

                @Override
                public void onFailure(int reasonCode) {
                    Logger.debug(TAG, "stopPeerDiscovery() error:  " + reasonCode);
                }
            });
            // The group is removed only when the debug flag is set, in server mode, while
            // groupOwner is set.
            if (RadioConstants.DEBUG_ENABLED) {
                if (wsServerMode && groupOwner) {
                    p2pManager.removeGroup(p2pChannel, new WifiP2pManager.ActionListener() {

                        @Override
                        public void onFailure(int code) {
                            Logger.debug(TAG, "removeGroup failed. Reason :" + code);
                        }

                        @Override
                        public void onSuccess() {
                            Logger.debug(TAG, "removeGroup() success");
                        }

                    });
                }
            }
            groupOwner = false;
        }
        // The receiver is unregistered and nulled, so the next startWifiDirect builds a fresh one.
        unregisterP2pReceiver();
        p2pReceiver = null;

        //5/ clean data
        setStarted(false);
        p2pConnected = false;
        // Only the endpoint for the current mode is closed and nulled.
        if (wsServerMode) {
            if (wsServer != null) {
                try {
                    wsServer.stop();
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
            wsServer = null;
        } else {
            if (wsClient != null) {
                wsClient.close();
            }
            wsClient = null;
        }
        if (messageSender != null) {
            messageSender.release();
        }

        // Nodes are cleared without onNodeLeft callbacks to the UI.
        nodes.clear();
        Logger.debug(TAG, ">>>>>>>>>>>>>>>  stop() END LOG <<<<<<<<<<<<<<<<<");
        return true;
    }

    /**
     * Exact name match, unlike getNodeByServiceName; null when not found.
     */
    public ServiceItem.ServiceDetails getNodeProfile(String serviceName) {
        Set<Map.Entry<String, ServiceItem>> entrySet = nodes.entrySet();
        for (Map.Entry<String, ServiceItem> entry : entrySet) {
            ServiceItem item = entry.getValue();
            if (serviceName.equals(item.getServiceName())) {
                return item.getDetails();
            }
        }
        return null;
    }

    /**
     * ServiceItem.buildServiceName builds the name from the activity and station name; the rest is
     * logging.
     */
    public String getAppServiceName() {
        String serviceName = ServiceItem.buildServiceName(activity, stationName);
        Logger.debug(TAG, "getAppServiceName() deviceId: " + DeviceInfo.getDeviceId(activity.getContentResolver()) +
                ", mStationName: " + stationName + ", stationType: " + DeviceInfo.getDeviceType().getLabel());
        Logger.debug(TAG, "getAppServiceName() encoded service-name: " + serviceName);
        return serviceName;
    }

    /**
     * AudioSocketManager reads this; it is 4 when ServiceChannel asks for a volume boost and 2
     * otherwise.
     */
    @Override
    public int getLoudness() {
        if (serviceChannel.isVolumeBoost())
            return 4;
        else
            return 2;
    }

    /**
     * The audio socket layer asks this before accepting audio from an IP; the decision belongs to
     * ServiceChannel.
     */
    @Override
    public boolean isNodeAllowed(String ip) {
        return serviceChannel.acceptAudioFrom(ip);
    }

    @Override
    public boolean isCompressed() {
        return serviceChannel.isCompressed();
    }

    public ArrayList<String> getServiceNames() {
        ArrayList<String> nodeNames = new ArrayList<>();
        if (nodes != null) {
            Set<Map.Entry<String, ServiceItem>> entries = nodes.entrySet();
            for (Map.Entry<String, ServiceItem> entry : entries) {
                ServiceItem item = entry.getValue();
                // The test runs the other way from addService: a node is left out when its name is
                // contained in localServiceName, so the local node under its own name is excluded.
                if (!localServiceName.contains(item.getServiceName())) {
                    nodeNames.add(item.getServiceName());
                }
            }
        }
        return nodeNames;
    }

    public ArrayList<ServiceItem> getRemoteNodes() {
        ArrayList<ServiceItem> nodesToSend = new ArrayList<>();
        if (nodes != null) {
            Set<Map.Entry<String, ServiceItem>> entries = nodes.entrySet();
            for (Map.Entry<String, ServiceItem> entry : entries) {
                ServiceItem item = entry.getValue();
                // The same containment test as getServiceNames, so both methods leave out the same
                // nodes.
                if (localServiceName.contains(item.getServiceName())) {
                    continue;
                }
                nodesToSend.add(item);
            }
        }
        return nodesToSend;
    }

    /**
     * True when at least one name survives the local-node filter of getServiceNames.
     */
    public boolean hasRemoteNodes() {
        return getServiceNames().size() > 0;
    }

    public void clearMessageSender() {
        // stop() skips release() once this has run.
        messageSender = null;
    }

    /**
     * Uses the filter built in startWifiDirect. Registration errors are swallowed, and nothing
     * happens when the receiver is null.
     */
    public void registerP2pReceiver() {
        if (p2pReceiver != null) {
            try {
                activity.registerReceiver(p2pReceiver, p2pIntentFilter);
            } catch (Exception e) {
            }
        }
    }

    public void unregisterP2pReceiver() {
        if (p2pReceiver != null) {
            try {
                // Any exception, such as the receiver not being registered, is swallowed.
                activity.unregisterReceiver(p2pReceiver);
            } catch (Exception e) {
            }
        }
        // Nulled even when unregistering failed, so a later registerP2pReceiver does nothing until
        // startWifiDirect creates a new receiver.
        p2pReceiver = null;
    }

    // ********** CALLBACKS Starts ***********

    class LocalDeviceInfo {
        /**
         * P2pReceiver fills this and address from the local device's THIS_DEVICE_CHANGED
         * broadcast.
         */
        public String name;
        public String address;
    }

    // ********** CALLBACKS individual listeners Starts ***********
    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        // P2pReceiver requests this once a P2P connection forms. The group owner marks itself
        // started, reports the fixed WebSocket port with the owner address, and adds itself as the
        // local node with that address.
        Logger.debug(TAG, "onConnectionInfoAvailable() groupFormed: " + info.groupFormed + ", isGroupOwner: " + info.isGroupOwner);
        if (info.groupFormed && info.isGroupOwner) {// The device is the group owner of the group and it is SERVER here.
            Logger.debug(TAG, "It is SERVER device (owner group). Server ip address: " + info.groupOwnerAddress.getHostAddress());
            String serverIp = info.groupOwnerAddress.getHostAddress();
            setStarted(true);
            listener.onStarted(localServiceName, 63300, serverIp);
            addService(localServiceName, serverIp, 63300, null, null);
        } else if (info.groupFormed) {// this device is a client of the group
            Logger.debug(TAG, "It is CLIENT device and must connect to server. Server ip address: " + info.groupOwnerAddress);
            createOutMessage(null, 0);
        }
    }

    @Override
    public void onDnsSdServiceAvailable(String instanceName, String registrationType, WifiP2pDevice srcDevice) {
        Logger.debug(TAG, "onDnsSdServiceAvailable() srcDevice-name: " + srcDevice.deviceName + ", srcDevice-address: " + srcDevice.deviceAddress);
    }

    @Override
    public void onDnsSdTxtRecordAvailable(String fullDomainName, Map<String, String> txtRecordMap
            , WifiP2pDevice srcDevice) {
        Logger.debug(TAG, "onDnsSdTxtRecordAvailable() fullDomainName " + fullDomainName + ", srcDevice: " + srcDevice.deviceName);
        String deviceName = txtRecordMap.get("name");
        // A TXT record without a numeric "port" entry makes this line throw and ends the callback.
        int port = Integer.parseInt(txtRecordMap.get("port").toString());
        Logger.debug(TAG, "device-nam: " + deviceName + ", ip: " + txtRecordMap.get("ip") + ", port: " + port);
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList peerList) {
        // Only the first peer in the list is handled, because the loop breaks after it. If not yet
        // connected, it is connected with push-button WPS and a group owner intent of 4 on the 0
        // to 15 scale, where lower values lean toward being a client; peer discovery is then
        // stopped. An empty list does nothing.
        Logger.debug(TAG, "onPeersAvailable() peers");
        List<WifiP2pDevice> peers = new ArrayList<>();
        peers.addAll(peerList.getDeviceList());
        Logger.debug(TAG, "onPeersAvailable() peers size " + peers.size());
        String localMacAddress = DeviceInfo.getMacAddress();
        Logger.debug(TAG, "local MAC address: " + localMacAddress);
        for (WifiP2pDevice device : peers) {
            final WifiP2pConfig config = new WifiP2pConfig();
            config.deviceAddress = device.deviceAddress;
            config.wps.setup = WpsInfo.PBC;
            config.groupOwnerIntent = 4;
            Logger.debug(TAG, "find wifiDirect device name " + device.deviceName
                    + ", MAC " + device.deviceAddress + ", deviceType " + device.primaryDeviceType);
            if (!p2pConnected) {// connect only when not connected yet
                Logger.debug(TAG, "connecting...");
                p2pManager.connect(p2pChannel, config, new WifiP2pManager.ActionListener() {

                    @Override
                    public void onSuccess() {
                        Logger.debug(TAG, "onPeersAvailable() connect() Success!");
                    }

                    @Override
                    public void onFailure(int reason) {
                        Logger.debug(TAG, "onPeersAvailable() connect() failed >> reason: " + reason);
                    }
                });
            }
            p2pManager.stopPeerDiscovery(p2pChannel, new WifiP2pManager.ActionListener() {

                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(int reasonCode) {
                }
            });
            break;// only the first peer is handled
        }
    }

    // ********** CALLBACKS individual listeners Ends ***********
    public interface WifiStateListener {
        /**
         * The Wi-Fi receiver passes true on WIFI_STATE_ENABLED and false on WIFI_STATE_DISABLED.
         */
        public void onWifiStateChanged(boolean isEnabled);

        /**
         * The Wi-Fi receiver always passes 0 as errorCode, along with the SSID from the current
         * WifiInfo.
         */
        public void onConnected(int errorCode, String ssid);

        /**
         * The Wi-Fi receiver always passes 0, when the supplicant reports no configured network.
         */
        public void onDisconnected(int errorCode);
    }

    /**
     * Client transport. When it opens, it adds the local node, reports started and announces
     * itself with a type 0 message. Incoming text goes through processReceived, and any decoded
     * audio is played through the AudioSocketManager socket found by the local address.
     */
    public class WebSocketClient extends org.java_websocket.client.WebSocketClient {

        String address;
        int port;

        public WebSocketClient(String address, int port) throws URISyntaxException {
            super(new URI("ws://" + address + ":" + port));
            this.address = address;
            this.port = port;
            Logger.debug(TAG, "SimpleWebSocketClient() constructor for ip " + address + ", port " + port);
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            Logger.debug(TAG, "WS-CLIENT onOpen() client connected successfully!");
            setStarted(true);// mark/flag as connected
            // The local node is added with the local IP and the manager's port, which is the fixed
            // WebSocket port once initWebsocketNetwork has run.
            addService(localServiceName, localIp, ChordManager.this.port, null, null);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onStarted(localServiceName, ChordManager.this.port, localIp);
                }
            });
            // The announcement lets the server's processReceived add this client under its service
            // name and store the connection.
            String outMessage = createOutMessage(null, 0);
            this.send(outMessage);
        }

        @Override
        public void onMessage(String message) {
            Logger.debug(TAG, "WS-Client onMessage() string: received message from " + this.getRemoteSocketAddress() + ": " + message);
            byte[] data = message.getBytes();
            // The local address picks the playback socket; the remote address identifies the
            // sender to processReceived.
            String localAddress = getLocalSocketAddress().getAddress().getHostAddress();
            String remoteAddress = getRemoteSocketAddress().getAddress().getHostAddress();
            byte[] processResult = processReceived(null, remoteAddress, data, this);
            if (processResult != null) {
                messageSender.findSocket(localAddress).playAudio(processResult, remoteAddress);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // Closing is only printed. The server node stays in nodes until ping timeouts remove
            // it, and reconnectWebsocketServer acts on isClosed() from the library.
            System.out.println("closed with exit code " + code + " additional info: " + reason);
        }

        @Override
        public void onMessage(ByteBuffer message) {
            System.out.println("received ByteBuffer");
        }

        @Override
        public void onError(Exception ex) {
            System.err.println("an error occurred:" + ex);
        }

        /**
         * Always returns true; exceptions from send, for example on a closed connection, are only
         * printed.
         */
        public boolean sendMessage(String data) {
            Logger.debug(TAG, "WS sending message to server " + data + "...");
            try {
                this.send(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    /**
     * Server transport. Each client is greeted with a type 0 message when it opens. A client
     * becomes a node when its own type 0 arrives through processReceived, and is removed when its
     * connection closes.
     */
    public class WebSocketServer extends org.java_websocket.server.WebSocketServer {
        InetSocketAddress address;
        String hostName;
        int port;
        String hostAddress;
        boolean running;

        public WebSocketServer(InetSocketAddress address) {
            super(address);
            this.address = address;
            // InetSocketAddress.getHostName may do a reverse lookup when the address was given as
            // a literal IP.
            hostName = address.getHostName();
            port = address.getPort();
            // The literal host address names the local node and picks the socket used for
            // playback.
            hostAddress = address.getAddress().getHostAddress();
            Logger.debug(TAG, "SimpleWSServer() constructor host " + hostName + ", port " + port + ", ip " + hostAddress);
        }

        /**
         * Matches by equality with each node's stored data. A client gets its connection stored
         * only when its type 0 metadata arrives, so one that closes before that has no node.
         */
        private ServiceItem findNodeByConnection(WebSocket connection) {
            Set<Map.Entry<String, ServiceItem>> entries = nodes.entrySet();
            for (Map.Entry<String, ServiceItem> entry : entries) {
                ServiceItem node = entry.getValue();
                // the local node has no connection attached
                if (connection.equals(node.getData())) {
                    return node;
                }
            }
            return null;
        }

        @Override
        public void onOpen(WebSocket connection, ClientHandshake handshake) {
            Logger.debug(TAG, "WS onOpen() client-addr " + connection.getLocalSocketAddress().getHostName() + ", conn-port: " + connection.getLocalSocketAddress().getPort());
            String outMessage = createOutMessage(null, 0);
            // The server announces itself first, and the client replies with its own type 0 from
            // its onOpen, so each side learns the other's name.
            connection.send(outMessage);
        }

        @Override
        public void onClose(WebSocket connection, int code, String reason, boolean remote) {
            Logger.debug(TAG, "WS onClose() " + connection.getRemoteSocketAddress() + " with exit code " + code + " additional info: " + reason);
            ServiceItem node = findNodeByConnection(connection);
            // A connection with no node, such as one closed before its metadata arrived, is
            // ignored.
            if (node == null) {
                return;
            }
            Logger.debug(TAG, "WS onClose() remove node " + node.getServiceName()
                    + ", ip: " + node.getIp() + " ,port " + node.getPort());
            removeService(node.getServiceName(), "DISCONNECTED_BY_NETWORK");
        }

        @Override
        public void onMessage(WebSocket connection, String message) {
            Logger.debug(TAG, "WS-SERVER onMessage() string: received message from "
                    + connection.getRemoteSocketAddress().getAddress().getHostAddress());
            byte[] data = message.getBytes();
            String remoteAddress = connection.getRemoteSocketAddress().getAddress().getHostAddress();
            byte[] processResult = processReceived(null, remoteAddress, data, connection);
            if (processResult != null) {
                // Audio from any client plays through the socket found by the server's own host
                // address.
                messageSender.findSocket(hostAddress).playAudio(processResult, remoteAddress);
            }
        }

        @Override
        public void onError(WebSocket connection, Exception ex) {
            Logger.debug(TAG, "WS onError() occurred on connection "
                    + connection.getRemoteSocketAddress() + ":" + ex.getMessage());
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer message) {
            Logger.debug(TAG, "WS-SERVER onMessage() ByteBuffer received ByteBuffer from " + conn.getRemoteSocketAddress());
        }

        /**
         * The library calls this once the server is bound. It sets running, which isClosed()
         * reads, marks the manager started and adds the local node under the server's host address
         * and port.
         */
        @Override
        public void onStart() {
            Logger.debug(TAG, "WS-SERVER onStart() server started successfully");
            running = true;
            setStarted(running);// mark/flag as connected
            addService(localServiceName, hostAddress, port, null, null);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onStarted(localServiceName, port, hostAddress);
                }
            });
        }

        public boolean isClosed() {
            // Reflects the running flag, which only onStart sets and onWifiConnectionChanged
            // clears; it is not the library's own socket state.
            return !running;
        }

        /**
         * Send message to particular client.
         */
        public boolean sendMessage(WebSocket client, String data) {
            Logger.debug(TAG, "WS sending message to client " + data + "...");
            try {
                // Send errors, for example on a closed connection, are printed and true is
                // returned anyway.
                client.send(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        public boolean hasClients() {
            // Counts the connections the library currently holds open; onWifiConnectionChanged
            // marks the server closed only when this is zero.
            return getConnections().size() > 0;
        }
    }

    // broadcast receiver for the Android built-in Wifi P2P service
    class P2pReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = null;
            String action = intent.getAction();
            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                // Check to see if Wi-Fi Direct is enabled
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                    message = "WIFI_P2P_STATE_CHANGED_ACTION wifi-direct is ENABLED";
                } else {
                    message = "WIFI_P2P_STATE_CHANGED_ACTION wifi-direct is DISABLED";
                }
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                if (p2pManager != null && !p2pConnected) {
                    p2pManager.requestPeers(p2pChannel, ChordManager.this);
                }
                message = "P2P peers WIFI_P2P_PEERS_CHANGED_ACTION";
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                // Respond to new connection or disconnections
                if (p2pManager == null) {
                    return;
                }
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                WifiP2pInfo p2pInfo = (WifiP2pInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                // Only a connected network whose type name is "WIFI_P2P" counts as a P2P
                // connection; anything else clears p2pConnected.
                if (networkInfo.isConnected() && networkInfo.getTypeName().equals("WIFI_P2P")) {
                    p2pConnected = true;
                    Logger.debug(TAG, "WIFI_P2P_CONNECTION_CHANGED_ACTION local device CONNECTED to remote device!!!");
                    p2pManager.requestConnectionInfo(p2pChannel, ChordManager.this);
                    // Returns before the log line below, since the connection info callback
                    // follows.
                    return;
                } else {
                    p2pConnected = false;
                    message = " WIFI_P2P_CONNECTION_CHANGED_ACTION NOT connected to remote device!";
                }
            } else {
                if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                    WifiP2pDevice device = (WifiP2pDevice)
                            intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                    Logger.debug(TAG, "WIFI_P2P_THIS_DEVICE_CHANGED_ACTION: local device name: " + device.deviceName);
                    localDeviceInfo.name = device.deviceName;
                    localDeviceInfo.address = device.deviceAddress;
                }
                // This-device changes and unknown actions return without logging a message.
                return;
            }
            Logger.debug(TAG, message);
        }
    }
}
