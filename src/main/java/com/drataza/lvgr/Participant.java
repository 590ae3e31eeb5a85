/*
 * Drives the Wi-Fi client side of a session. It turns Wi-Fi on, scans periodically for access
 * points whose SSID starts with a prefix, and connects to the one chosen. It then finds the peer's
 * IP by looking up the access point's BSSID in the kernel ARP table. status, guarded by stateLock,
 * goes from STOPED to STARTED in start(), and to CONNECTING when a connect succeeds or the current
 * network already matches. It becomes CONNECTED when IpGetterThread finds the IP, and
 * cancelConnection() returns it to STARTED. WifiMonitor events reach monitorListener, which drives
 * scanning, error reports and the connection steps, while a 15 s timeout posted on handler cancels
 * a stalled connect.
 */
package com.drataza.lvgr;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class Participant
{
  /**
   * Callbacks to the caller. onConnected comes from IpGetterThread and receives the local MAC
   * address in its localIp parameter. onScanResult gets a null list when scanning has failed three
   * times in a row.
   */
  public interface OnParticipantListener
  {
    void OnWifiStateChanged (WiFiStatus status);

    void onConnected (String localIp, String dstIp);
    void onConnecting ();
    void onConnectionError (ConnectionErrors error);

    void onScanResult (ScannerStatus status, ArrayList<AccessPoint> accessPoints);

  }

  final class MultiValueMap<K, V>
  {
    private final HashMap<K, List<V>> valuesByKey = new HashMap<K, List<V>> ();

    final void put (K key, V value)
    {
      // The first put for a key creates its list; later puts append, so duplicate values are kept
      // in insertion order.
      List<V> values = valuesByKey.get (key);
      if (values == null)
      {
        // Small initial capacity, few values per key are expected
        values = new ArrayList<V> (3);
        valuesByKey.put (key, values);
      }
      values.add (value);
    }
  }

  // scan handler handle scan requests with interval.
  final class ScanHandler
    extends Handler
  {
    private final OnParticipantListener listener;

    private final int intervalMillis;

    private final LVWifiManager wifiManager;

    /**
     * Counts consecutive failed startScan calls and goes back to zero after any success.
     */
    private int failureCount = 0;

    ScanHandler (int intervalMillis, LVWifiManager wifiManager,
      OnParticipantListener listener)
    {
      this.intervalMillis = intervalMillis;
      this.wifiManager = wifiManager;
      this.listener = listener;
    }

    public final void requestScan ()
    {
      // No message is posted while one is already pending, so repeated requests never start a
      // second scan loop.
      if (!hasMessages (0))
      {
        sendEmptyMessage (0);
      }
    }

    public final void restartScan ()
    {
      // Dropping the pending message and posting a new one runs a scan at once and restarts the
      // interval.
      removeMessages (0);
      sendEmptyMessage (0);
    }

    public final void resetScan ()
    {
      // Removing the pending message ends the loop, because only handleMessage reschedules it.
      failureCount = 0;
      removeMessages (0);
    }

    @Override
    public final void handleMessage (Message message)
    {
      // A missing wifiManager counts as a failure. After two failures the scan is rescheduled
      // twice; on the third, the count returns to 0, FAILED is reported and the method returns
      // without rescheduling, so scanning stops until it is requested again.
      boolean failure = wifiManager == null ? true : !wifiManager.startScan ();
      if (failure)
      {
        failureCount++;
        if (failureCount >= 3)
        {
          failureCount = 0;
          if (listener != null)
          {
            listener.onScanResult (ScannerStatus.FAILED, null);
          }
          return;
        }
      }
      else
      {
        failureCount = 0;
      }
      // A success, or fewer than three failures in a row, schedules the next scan after
      // intervalMillis, for example every 5000 ms when started through scan().
      sendEmptyMessageDelayed (0, intervalMillis);
    }
  }

  // status values for participant
  enum ParticipantStatus
  {
    PARTICIPANT_STATUS_STARTED, PARTICIPANT_STATUS_CONNECTING, PARTICIPANT_STATUS_CONNECTED,
    PARTICIPANT_STATUS_STOPED;
  }

  /**
   * Polls the ARP table on its own thread. remoteBssid and localMac must be set before start() is
   * called.
   */
  final class IpGetterThread
    extends Thread
  {
    private volatile boolean cancelled = false;

    private Participant owner = null;

    public IpGetterThread ()
    {
      super ("ServerIpGetterThread");
      owner = Participant.this;
    }

    public final void cancel ()
    {
      cancelled = true;
    }

    @Override
    public final void run ()
    {
      // The BSSID must have the shape of six colon-separated pairs; otherwise the thread ends
      // without changing status.
      if (owner.remoteBssid == null
        || !owner.remoteBssid.matches ("..:..:..:..:..:.."))
      {
        return;
      }

      synchronized (owner.stateLock)
      {
        // Exits if the connection is no longer pending, for example when cancelConnection has
        // already reset status to STARTED.
        if (owner.status != ParticipantStatus.PARTICIPANT_STATUS_CONNECTING)
        {
          return;
        }
      }

      // Each lookup is a new thread whose flag starts false, so a cancel() made before this
      // point still ends the loop.
      String dstIp = null;
      do
      {
        // Retries every 500 ms until the peer's entry appears in the ARP table or cancel() is
        // called.
        dstIp = owner.lookupIpByMac (owner.remoteBssid);
        if (dstIp == null)
        {
          Log.e ("Participant", "ARP table is not updated yet");
          try
          {
            Thread.sleep (500);
          }
          catch (InterruptedException e)
          {
            e.printStackTrace ();
          }
        }
        else
        {
          Log.e ("Participant", "ARP table is updated");
        }

      }
      while (dstIp == null && !cancelled);

      if (owner.handler != null)
      {
        // The pending timeout is removed whether or not the lookup was cancelled.
        owner.handler.removeCallbacks (owner.connectTimeout);
      }

      // A cancelled lookup reports nothing and leaves status as cancelConnection set it.
      if (!cancelled)
      {
        if (owner.listener != null)
        {
          owner.listener.onConnected (owner.localMac, dstIp);
        }
        synchronized (owner.stateLock)
        {
          // Once status is CONNECTED, monitorListener ignores supplicant and network events, since
          // those handle only CONNECTING and STARTED.
          owner.status = ParticipantStatus.PARTICIPANT_STATUS_CONNECTED;
        }
      }
    }
  }

  public enum ConnectionErrors
  {
    INVALID_PASSWORD, FAILED, TIMEOUT
  };

  public enum FrequencyBand
  {
    FREQUENCY_BAND_AUTO, FREQUENCY_BAND_5GHZ, FREQUENCY_BAND_2_4GHZ
  }

  public enum ScannerStatus
  {
    FAILED, ENABLED, ENABLING, DISABLING, DISABLED
  };

  public enum WiFiStatus
  {
    UNKNOWN, ENABLED, ENABLING, DISABLING, DISABLED
  };

  // runnable to handle connection timeout
  private final Runnable connectTimeout = new Runnable ()
  {
    // Posted 15000 ms after a connect starts and posted again on ASSOCIATING or SCANNING. It
    // reports TIMEOUT only when a listener is set, but it always cancels the connection.
    @Override
    public final void run ()
    {
      if (listener != null)
      {
        Log.d ("Participant", "connection timeout");
        listener.onConnectionError (ConnectionErrors.TIMEOUT);
      }
      cancelConnection ();
    }
  };

  /**
   * new Handler() binds to the constructing thread's Looper, so Participant must be created on a
   * thread that has one.
   */
  private final Handler handler = new Handler ();
  // ARP table related mac addresses for ip address getter
  private String localMac = null;

  private String remoteBssid = null;


  private String ssidPrefix = "LVGR-";
  // thread to get ip address prior to connection
  private IpGetterThread ipGetter = null;

  private LVWifiManager wifiManager = null;

  private WifiMonitor stateMonitor = null;

  private ScanHandler scanHandler = null;

  /**
   * The same list instance is cleared and refilled on every scan report and is also returned by
   * getAccessPointList, so callers holding it see it change.
   */
  private ArrayList<AccessPoint> accessPoints = new ArrayList<AccessPoint> ();

  /**
   * Set while STARTED by onNetworkState when networkState is 106 and the network is connected, and
   * nulled on any other network event. connect compares it with the chosen access point.
   */
  private WifiInfo connectionInfo = null;
  /**
   * The access point being joined; onSupplicantState uses its security to tell a wrong password
   * from other failures.
   */
  private AccessPoint pendingAccessPoint = null;
  private OnParticipantListener listener = null;

  // participant status
  private ParticipantStatus status = ParticipantStatus.PARTICIPANT_STATUS_STOPED;

  // virtual device band index
  private int bandIndex = 0;

  /**
   * Guards status, which the main thread and IpGetterThread both read and write.
   */
  private final Object stateLock = new Object ();

  private final Context context;

  public Participant(Context context)
  {
    this.context = context;
    // The monitor is created here but delivers events only after start() registers it.
    stateMonitor = new WifiMonitor (context, monitorListener);

    wifiManager = new LVWifiManager (context);
  }

  /**
   * Returns the first field of the first ARP row whose fourth field matches mac, ignoring case. It
   * returns null for a null mac, for no match or for a read error. The header row fails the
   * MAC-shape check.
   */
  private String lookupIpByMac (String mac)
  {
    String result = null;
    if (mac != null)
    {
      BufferedReader in = null;

      try
      {
        in = new BufferedReader (new FileReader ("/proc/net/arp"));
        String line;
        while ((line = in.readLine ()) != null)
        {
          // Rows are padded with runs of spaces, so splitting on " +" gives fields where index 0
          // is the IP and index 3 is the hardware address.
          String[] columns = line.split (" +");
          if (columns != null && columns.length >= 4)
          {
            String thisHw = columns[3];
            if (thisHw != null)
            {
              if (thisHw.matches ("..:..:..:..:..:.."))
              {
                if (mac.equalsIgnoreCase (thisHw))
                {
                  result = columns[0];
                  break;
                }
              }
            }
          }
        }
      }
      catch (Exception e)
      {
        Log.e (this.getClass ()
          .toString (), e.getMessage ());
      }
      finally
      {
        if (in != null)
        {
          try
          {
            in.close ();
          }
          catch (IOException e)
          {
            Log.e (this.getClass ()
              .toString (), e.getMessage ());
          }
        }
      }
    }
    return result;
  }

  /**
   * scan() creates the handler on first use, but it posts nothing while Wi-Fi is off. requestScan
   * then posts a scan unless one is already pending.
   */
  private void ensureScanning ()
  {
    if (scanHandler == null)
    {
      scan ();
    }
    if (scanHandler != null)
    {

      scanHandler.requestScan ();
    }
  }

  private boolean enableWifi (boolean wifiEnabled)
  {
    boolean isSuccess = false;
    if (wifiManager != null)
    {
      if (wifiEnabled)
      {
        // Disable the Access Point first (12: enabling, 13: enabled).
        int wifiApState = wifiManager.getWifiApState ();
        if (wifiApState == 12
          || wifiApState == 13)
        {
          wifiManager.setWifiApEnabled (null, false);
        }
      }
      // Disabling an already disabled radio counts as success without calling setWifiEnabled.
      if (!wifiEnabled && !wifiManager.isWifiEnabled ())
      {
        // already disabled
        isSuccess = true;
      }
      else
      {
        // The result is whatever setWifiEnabled returns, and reconnect is called only when
        // enabling succeeds.
        isSuccess = wifiManager.setWifiEnabled (wifiEnabled);
        if (wifiEnabled && isSuccess)
        {
          // Force the supplicant to reconnect.
          wifiManager.reconnect ();
        }
      }
    }
    return isSuccess;
  }

  private void stopScanning ()
  {
    if (scanHandler != null)
    {
      scanHandler.resetScan ();
    }
  }

  // wifi monitor listener object
  private final WifiMonitor.Listener monitorListener = new WifiMonitor.Listener ()
  {



    @Override
    public final void onSignalChanged ()
    {
      if (wifiManager != null)
      {
        // Signal changes are ignored while connecting, so scans do not run during an attempt.
        synchronized (stateLock)
        {
          // It means participant is in connecting
          if (status == ParticipantStatus.PARTICIPANT_STATUS_CONNECTING)
          {
            return;
          }
        }

        if (scanHandler == null)
        {
          return;
        }

        // With Wi-Fi off, the scan loop stops; otherwise a scan is requested, which does nothing
        // if one is already pending.
        if (!wifiManager.isWifiEnabled ())
        {
          scanHandler.resetScan ();
        }
        else
        {
          NetworkInfo.DetailedState newState = NetworkInfo.DetailedState.OBTAINING_IPADDR;
          if (newState == null)
          {
            scanHandler.resetScan ();
          }
          else
          {
            scanHandler.requestScan ();
          }
        }
      }
    }

    // wifi state codes: 101 disabled, 102 disabling, 103 enabled, 104 enabling
    @Override
    public final void onWifiState (int wifiState)
    {

      if (listener != null)
      {
        // Codes outside 101 to 104 are reported as UNKNOWN.
        WiFiStatus wifiStatus = WiFiStatus.UNKNOWN;
        switch (wifiState)
        {
          case 101:
            wifiStatus = WiFiStatus.DISABLED;
            break;
          case 102:
            wifiStatus = WiFiStatus.DISABLING;
            break;
          case 103:
            wifiStatus = WiFiStatus.ENABLED;
            break;
          case 104:
            wifiStatus = WiFiStatus.ENABLING;
            break;
          default:
            break;

        }
        listener.OnWifiStateChanged (wifiStatus);
      }

      // On 103 scanning starts or continues. On 101, 102 or 104 the current results are reported
      // and the loop is stopped. Any other code only stops the loop.
      switch (wifiState)
      {
        case 103:
          ensureScanning ();
          break;

        case 101:
        case 102:
        case 104:
          onScanResults ();
          // fall through

        default:
          stopScanning ();
          break;
      }
    }

    @Override
    public final void onSupplicantState (SupplicantState state, boolean error,
      int reason)
    {
      synchronized (stateLock)
      {
        // Only a pending connection reacts to supplicant events.
        if (ParticipantStatus.PARTICIPANT_STATUS_STARTED == status)
        {
          // do the nothing
        }
        else if (ParticipantStatus.PARTICIPANT_STATUS_CONNECTING == status)
        {
          if (error)
          {
            // connection terminated as error.
            ConnectionErrors connectionError = ConnectionErrors.FAILED;
            // INVALID_PASSWORD needs both an authentication error and a pending access point that
            // is secured; every other error is FAILED.
            if (reason == WifiManager.ERROR_AUTHENTICATING &&
              pendingAccessPoint != null
              && pendingAccessPoint.getSecurity () != AccessPoint.SECURITY_NONE)
            {
              // means password is wrong.
              connectionError = ConnectionErrors.INVALID_PASSWORD;
            }

            if (listener != null)
            {
              listener.onConnectionError (connectionError);
            }

            // Java monitors are reentrant, so cancelConnection can take stateLock again here.
            cancelConnection ();
          }
          else
          {
            if (state == SupplicantState.ASSOCIATING ||
              state == SupplicantState.SCANNING)
            {
              // Just refresh the connection timeout
              Log.d ("Participant", "associating or scanning state = " + state);

              // The 15 s window is counted from the latest ASSOCIATING or SCANNING state.
              handler.removeCallbacks (connectTimeout);
              handler.postDelayed (connectTimeout, 15000);
            }
            else if (state == SupplicantState.COMPLETED)
            {
              // COMPLETED only logs; the IP lookup starts from onNetworkState.
              Log.d ("Participant", "connected state = " + state);
            }
          }
        }
      }
    }

    @Override
    public final void onNetworkState (int networkState, NetworkInfo state)
    {
      synchronized (stateLock)
      {
        if (status == ParticipantStatus.PARTICIPANT_STATUS_CONNECTING)
        {
          // The lookup starts only when the network is connected, isMetered() is true, and the
          // connected access point's BSSID (ignoring case) and unquoted SSID match wifiInfo.
          if (state != null && state.isAvailable ()
            && state.isConnected ())
          {
            if (wifiManager != null)
            {
              WifiInfo wifiInfo = wifiManager.getConnectionInfo ();
              if (wifiInfo != null)
              {

                Log.e ("Participant", "Network Connected WifiInfo:: " +
                  wifiInfo.toString ());

                if (wifiManager.isMetered ())
                {
                  AccessPoint accessPoint = wifiManager.getConnectedAccessPoint ();
                  if (accessPoint != null)
                  {
                    String bssid = wifiInfo.getBSSID ();
                    String ssid = AccessPoint.unquote (wifiInfo.getSSID ());
                    Log.e ("Participant", "Network Connected - APInfo:: " +
                      accessPoint.toString ());
                    if (bssid != null &&
                      accessPoint.getBSSID ().equalsIgnoreCase (bssid) &&
                      ssid != null && accessPoint.getSSID ().equals (ssid))
                    {
                      // connection is completed.
                      localMac = wifiInfo.getMacAddress ();
                      remoteBssid = accessPoint.getBSSID ();
                      // The null check keeps repeated connected events from starting a second
                      // lookup thread.
                      if (ipGetter == null)
                      {
                        ipGetter = new IpGetterThread ();
                        ipGetter.start ();
                      }

                    }
                  }
                  else
                  {
                    Log.e ("Participant", "Network is connected but ap is null");
                  }
                }
                else
                {
                  Log.e ("Participant", "getMeteredHintOfConnectionInfo is false ");
                }

              }
            }
          }
        }
        else if (status == ParticipantStatus.PARTICIPANT_STATUS_STARTED)
        {
          // need to manage network state here
          if (networkState == 106 &&
            state != null && state.isAvailable () && state.isConnected ())
          {
            if (wifiManager != null)
            {
              connectionInfo = wifiManager.getConnectionInfo ();
              if (connectionInfo != null)
              {
                // do nothing
              }
            }
          }
          else
          {
            // Clearing this makes connect take the full connect path instead of the shortcut.
            connectionInfo = null;
          }

          // process the scan result if possible

          if (context != null && wifiManager != null)
          {
            if (accessPoints == null)
            {
              accessPoints = new ArrayList<AccessPoint> ();
            }
            List<AccessPoint> scanList = null;
            // Read the current wifi state.
            int wifiState = wifiManager.getWifiState ();

            // Handle intermediate state.
            ScannerStatus scannerStatus = ScannerStatus.FAILED;
            // The list is cleared before the state switch, so in DISABLING or unknown states it is
            // left empty and no callback fires; those returns also release stateLock.
            accessPoints.clear ();
            switch (wifiState)
            {
              case WifiManager.WIFI_STATE_DISABLING:
                return; // nothing is reported while disabling
              case WifiManager.WIFI_STATE_DISABLED:
                scannerStatus = ScannerStatus.DISABLED;
                break;
              case WifiManager.WIFI_STATE_ENABLING:
                scannerStatus = ScannerStatus.ENABLING;
                break;
              case WifiManager.WIFI_STATE_ENABLED:
                scannerStatus = ScannerStatus.ENABLED;
                scanList = buildAccessPointList ();
                if (scanList.size () != 0)
                {
                  for (AccessPoint accessPoint : scanList)
                  {
                    accessPoints.add (accessPoint);
                  }
                }
                break;
              case WifiManager.WIFI_STATE_UNKNOWN:
              default:
                return; // waiting for remained stat change intents.
            }

            if (listener != null)
              listener.onScanResult (scannerStatus, accessPoints);
          }
        }
      }
    }

    @Override
    public final void onScanResults ()
    {

      // Returns before touching accessPoints if either dependency is missing.
      if (wifiManager == null || context == null)
      {
        return;
      }

      if (accessPoints == null)
      {
        accessPoints = new ArrayList<AccessPoint> ();
      }

      // Read the current wifi state.
      int wifiState = wifiManager.getWifiState ();

      // Handle intermediate state.
      ScannerStatus scannerStatus = ScannerStatus.FAILED;
      // As in onNetworkState, the list is emptied first, so DISABLING and unknown states leave it
      // empty and send no report.
      accessPoints.clear ();
      switch (wifiState)
      {
        case WifiManager.WIFI_STATE_DISABLING:
          return; // nothing is reported while disabling
        case WifiManager.WIFI_STATE_DISABLED:
          scannerStatus = ScannerStatus.DISABLED;
          break;
        case WifiManager.WIFI_STATE_ENABLING:
          scannerStatus = ScannerStatus.ENABLING;
          break;
        case WifiManager.WIFI_STATE_ENABLED:

          // buildAccessPointList returns null only without wifiManager, which was ruled out above,
          // so size() is reached only with a non-null list.
          List<AccessPoint> scanList = buildAccessPointList ();
          if (scanList.size () != 0)
          {
            for (AccessPoint accessPoint : scanList)
            {
              accessPoints.add (accessPoint);
            }
          }
          scannerStatus = ScannerStatus.ENABLED;

          break;
        case WifiManager.WIFI_STATE_UNKNOWN:
        default:
          return; // waiting for remained stat change intents.
      }

      if (listener != null)
      {
        listener.onScanResult (scannerStatus, accessPoints);
      }
    }
  };// end of monitor listener object

  /**
   * status always ends as STARTED, whatever it was before. Disconnecting and removing the timeout
   * happen only when it was CONNECTING. Cancelling the lookup thread stops it from calling
   * onConnected.
   */
  public void cancelConnection ()
  {
    synchronized (stateLock)
    {
      if (status == ParticipantStatus.PARTICIPANT_STATUS_CONNECTING)
      {
        if (pendingAccessPoint != null)
        {
          pendingAccessPoint.getSSID ();
          if (wifiManager != null)
          {
            wifiManager.disconnect ();
          }
          pendingAccessPoint = null;
        }
        handler.removeCallbacks (connectTimeout);
      }

      status = ParticipantStatus.PARTICIPANT_STATUS_STARTED;
      remoteBssid = null;
      localMac = null;
      if (ipGetter != null)
      {
        ipGetter.cancel ();
        ipGetter = null;
      }
    }
  }

  /**
   * Returns false unless status is STARTED, wifiManager exists and accessPoint is non-null. If
   * connectionInfo already has the same SSID and BSSID, it goes straight to CONNECTING and starts
   * the IP lookup. Otherwise it returns the result of wifiManager.connect, and CONNECTING is set
   * only in onSuccess.
   */
  public boolean connect (AccessPoint accessPoint, String password)
  {
    if (wifiManager == null)
    {
      return false;
    }
    synchronized (stateLock)
    {
      if (ParticipantStatus.PARTICIPANT_STATUS_STARTED != status)
      {
        return false;
      }
    }

    if (accessPoint == null)
    {
      return false;
    }
    // Set before connecting so that onSupplicantState can classify errors for this attempt.
    pendingAccessPoint = accessPoint;

    WifiInfo info = wifiManager.getConnectionInfo ();
    // The match uses connectionInfo, the network last seen connected while STARTED; info supplies
    // only the local MAC.
    if (connectionInfo != null)
    {
      String preSSID = LVWifiManager.unquote (connectionInfo.getSSID ());
      String preBSSID = connectionInfo.getBSSID ();
      String curSSID = pendingAccessPoint.getSSID ();
      String curBSSID = pendingAccessPoint.getBSSID ();

      if (preSSID != null && curSSID != null && preSSID.equals (curSSID))
      {
        if (preBSSID != null && curBSSID != null
          && preBSSID.equals (curBSSID))
        {
          synchronized (stateLock)
          {
            this.status = ParticipantStatus.PARTICIPANT_STATUS_CONNECTING;
          }

          if (listener != null)
          {
            listener.onConnecting ();

            handler.removeCallbacks (connectTimeout);
            // In this branch and in onSuccess, the timeout is posted only when a listener is set.
            handler.postDelayed (connectTimeout, 15000);
          }

          localMac = info.getMacAddress ();
          remoteBssid = accessPoint.getBSSID ();
          if (ipGetter == null)
          {
            ipGetter = new IpGetterThread ();
            ipGetter.start ();
          }
          return true;
        }
      }
    }

    // Clears lookup state left from an earlier attempt before a fresh connect.
    remoteBssid = null;
    localMac = null;
    if (ipGetter != null)
    {
      ipGetter.cancel ();
      ipGetter = null;
    }

    return (wifiManager.connect (accessPoint, password,
      new com.drataza.lvgr.LVWifiManager.ActionListener ()
      {
        @Override
        public final void onFailure (int reason)
        {
          Log.e ("Participant", "Connect failure");
          // On failure status stays STARTED; only the pending access point is dropped.
          pendingAccessPoint = null;
        }

        @Override
        public final void onSuccess ()
        {
          Log.e ("Participant", "Connect success");
          synchronized (stateLock)
          {
            status = ParticipantStatus.PARTICIPANT_STATUS_CONNECTING;
          }
          if (listener != null)
          {
            listener.onConnecting ();
            handler.removeCallbacks (connectTimeout);
            handler.postDelayed (connectTimeout, 15000);
          }
        }
      }));

  }

  /**
   * cancelConnection first resets to STARTED, then status becomes STOPED, and pause() stops
   * scanning and unregisters the monitor.
   */
  public boolean exit ()
  {
    cancelConnection ();
    synchronized (stateLock)
    {
      status = ParticipantStatus.PARTICIPANT_STATUS_STOPED;
    }

    pause ();

    return true;
  }

  public boolean exit (boolean wifiEnabled)
  {
    cancelConnection ();
    synchronized (stateLock)
    {
      status = ParticipantStatus.PARTICIPANT_STATUS_STOPED;
    }

    pause ();

    // Returns the result of enableWifi: false turns Wi-Fi off and returns true if it was already
    // off, while true turns it on.
    return enableWifi (wifiEnabled);
  }

  public ArrayList<AccessPoint> getAccessPointList ()
  {
    // The live list that scan reports refill, not a copy.
    return accessPoints;
  }

  public boolean getCurrentNetworkEnabled ()
  {
    // Returns false when no wifiManager exists.
    return wifiManager != null ? wifiManager.isWifiEnabled () : false;
  }

  public String getPrefix ()
  {
    return ssidPrefix;
  }

  /**
   * Leaves status unchanged; start() registers the monitor again.
   */
  public boolean pause ()
  {
    stopScanning ();

    if (stateMonitor != null)
    {
      stateMonitor.unregister ();
    }

    return true;
  }

  public boolean scan ()
  {
    // default request period : 5sec
    return scan (5000);
  }

  /**
   * The handler is built once, with the period and listener current at that moment. Later calls
   * reuse it, so a new requestPeriod or listener set afterwards does not reach ScanHandler. It
   * returns true only when Wi-Fi is on and a scan was restarted.
   */
  public boolean scan (int requestPeriod)
  {
    if (scanHandler == null)
    {
      scanHandler = new ScanHandler (requestPeriod, wifiManager,
        listener);
    }

    if (wifiManager != null)
    {
      int band = wifiManager.getFrequencyBand ();
      Log.d ("Participant", "Current wifi frequency band = " + band);

      if (wifiManager.isWifiEnabled ())
      {
        if (scanHandler != null)
        {
          scanHandler.restartScan ();
          return true;
        }
      }
    }

    return false;
  }

  /**
   * A null or other value leaves bandIndex unchanged, and the change applies only at the next
   * start().
   */
  public void setFrequencyBand (FrequencyBand band)
  {
    if (FrequencyBand.FREQUENCY_BAND_AUTO == band)
    {
      bandIndex = 0;
    }
    else if (FrequencyBand.FREQUENCY_BAND_5GHZ == band)
    {
      bandIndex = 1;
    }
    else if (FrequencyBand.FREQUENCY_BAND_2_4GHZ == band)
    {
      bandIndex = 2;
    }
  }

  public void setListener (OnParticipantListener listener)
  {
    this.listener = listener;
  }

  public void setPrefix (String prefix)
  {
    // A null prefix is ignored; a new prefix affects the next scan result build.
    if (prefix != null)
    {
      ssidPrefix = prefix;
    }
  }

  /**
   * setListener should come before start(), because ScanHandler keeps the listener it is given
   * when created. If enabling Wi-Fi fails, false is returned and status stays as it was.
   */
  public boolean start ()
  {
    // We must enable WiFi now.
    if (!getCurrentNetworkEnabled ())
    {
      if (!enableWifi (true))
      {
        return false;
      }
    }

    if (wifiManager != null)
    {
      // apply the configured frequency band
      wifiManager.setFrequencyBand (bandIndex, false);
    }

    synchronized (stateLock)
    {
      status = ParticipantStatus.PARTICIPANT_STATUS_STARTED;
    }

    if (stateMonitor != null)
    {
      stateMonitor.register ();
    }

    ensureScanning ();

    return true;
  }

  /**
   * Keeps only scan results whose non-empty SSID starts with ssidPrefix, and drops ad-hoc
   * networks. The list is sorted strongest signal first, with ties ordered by SSID ignoring case.
   */
  private List<AccessPoint> buildAccessPointList ()
  {
    if (wifiManager == null)
    {
      return null;
    }

    final List<AccessPoint> accessPointList = new ArrayList<AccessPoint> ();

    // To build the map of lv App ssid list
    MultiValueMap<String, AccessPoint> ssidMap = new MultiValueMap<String, AccessPoint> ();

    List<ScanResult> results = wifiManager.getScanResults ();
    if (results != null)
    {
      for (ScanResult result : results)
      {
        // discard empty ssids and ad-hoc networks
        if (result.SSID == null || result.SSID.length () == 0 ||
          result.capabilities.contains ("[IBSS]"))
        {
          // reject ap which has no ssid or ad-hoc
        }
        else
        {
          String ssid = result.SSID;

          boolean isLVAP = false;

          if (ssid != null && ssid.startsWith (ssidPrefix))
          {
            isLVAP = true;
          }
          else if (ssid != null && ssid.startsWith (ssidPrefix))
          {
            String subString = ssid.substring (ssidPrefix.length (),
              ssid.length () - 1);
            if (subString.startsWith ("P-"))
            {
              isLVAP = true;
            }
          }

          if (isLVAP)
          {
            AccessPoint accessPoint = new AccessPoint (result);
            accessPointList.add (accessPoint);
            ssidMap.put (accessPoint.getSSID (), accessPoint);
          }
        }
      }
    }

    Collections.sort (accessPointList, new Comparator<AccessPoint> ()
    {
      @Override
      public int compare (AccessPoint leftContent, AccessPoint rightContent)
      {
        int result;

        if (leftContent == null || rightContent == null)
        {
          result = 0;
        }
        else
        {
          // Swapping the arguments gives descending strength: for left -40 and right -70,
          // compareSignalLevel(-70, -40) is negative, so -40 sorts first.
          result = WifiManager.compareSignalLevel (
            rightContent.getRSSI (), leftContent.getRSSI ());
          if (result == 0)
          {
            result = leftContent.getSSID ().compareToIgnoreCase (
              rightContent.getSSID ());
          }
        }
        return result;
      }
    });

    return accessPointList;
  }

}
