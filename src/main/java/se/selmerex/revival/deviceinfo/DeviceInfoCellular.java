/*
 * Reads the phone's cellular state from the platform telephony and connectivity services and
 * stores it in a tree of named device-info leaves. build creates the top-level cellular leaves
 * and, only where queryIncludeNode accepts them, the compound child nodes for adapter, line
 * status, cell info, signal strength and data. render then fills whichever leaves and nodes exist,
 * looking each one up by name and skipping it when the lookup yields null. Before filling
 * anything, render takes a one-off snapshot through CellularInfo, which waits up to three seconds
 * on a helper thread for a service state and a signal strength; the network status, CDMA country
 * code and both signal leaves are computed from that snapshot.
 */
package se.selmerex.revival.deviceinfo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import androidx.core.content.ContextCompat;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

public class DeviceInfoCellular extends DeviceInfoNetwork
{

	/**
	 * Positions in this array must match the LEAF_CELL_* indices below, because build and render
	 * fetch names only through those constants.
	 */
	private static final String[] cellLeafNames = new String[] {
		"networktype", "networkstatus", "cdmasid", "imei", "imsi", "carrier", "radiotype", "phonenumber",
	};
	public static final int LEAF_CELL_NETWORKTYPE		= 0;
	public static final int LEAF_CELL_NETWORKSTATUS		= 1;
	public static final int LEAF_CELL_CDMASID			= 2;
	public static final int LEAF_CELL_IMEI				= 3;
	public static final int LEAF_CELL_IMSI				= 4;
	public static final int LEAF_CELL_CARRIER			= 5;
	public static final int LEAF_CELL_RADIOTYPE			= 6;
	public static final int LEAF_CELL_PHONENUMBER		= 7;

	/**
	 * Each known network type is a separate bit value and UNKNOWN is 0; render stores exactly one
	 * of them per call.
	 */
	public static final int CELL_NETWORK_UNKNOWN		= 0;
	public static final int CELL_NETWORK_GSM			= 1;
	public static final int CELL_NETWORK_GPRS			= 2;
	public static final int CELL_NETWORK_EDGE			= 4;
	public static final int CELL_NETWORK_UMTS			= 64;
	public static final int CELL_NETWORK_1XEVDO			= 16;
	public static final int CELL_NETWORK_1XEVDV			= 32;
	public static final int CELL_NETWORK_1XRTT			= 8;
	public static final int CELL_NETWORK_HSDPA			= 128;
	public static final int CELL_NETWORK_CDMA			= 256;

	public static final int CELL_RADIOTYPE_NONE 		= 0;
	public static final int CELL_RADIOTYPE_GSM 			= 1;
	public static final int CELL_RADIOTYPE_CDMA 		= 2;
	public static final int CELL_RADIOTYPE_SIP 			= 3;

	/**
	 * Single-bit status codes; render maps the platform service state onto one of them.
	 */
	public static final int CELL_STATUS_UNKNOWN			= 0;
	public static final int CELL_STATUS_UNREGISTERED	= 1;
	public static final int CELL_STATUS_HOME			= 2;
	public static final int CELL_STATUS_ATTEMPTING		= 4;
	public static final int CELL_STATUS_DENIED			= 8;
	public static final int CELL_STATUS_ROAMING			= 16;

	/**
	 * Indexed by LEAF_LNS_*; the same names are used by buildLineStatusInfo to create the leaves
	 * and by render to find them.
	 */
	private static final String[] lnsLeafNames = new String[] {
		"voiceline", "dataline",
	};
	public static final int LEAF_LNS_VOICELINE			= 0;
	public static final int LEAF_LNS_DATALINE			= 1;

	/**
	 * Line states written into both the voice and the data leaf; each render picks one value per
	 * leaf.
	 */
	public static final int CELL_LINE_UNKNOWN			= 0;
	public static final int CELL_LINE_READY				= 1;
	public static final int CELL_LINE_UNAVAILABLE		= 2;
	public static final int CELL_LINE_RINGING			= 4;
	public static final int CELL_LINE_CALLINPROGRESS	= 8;
	public static final int CELL_LINE_ASLEEP			= 16;
	public static final int CELL_LINE_CONNECTING		= 32;

	/**
	 * These indices reuse the values 0 to 5 from LEAF_CELL_NETWORKTYPE onward, so a LEAF_CELL_*
	 * index must only be used with the array it was declared for.
	 */
	private static final String[] cellInfoLeafNames = new String[] {
		"cellid", "areacode", "countrycode", "networkcode", "latitude", "longitude",
	};
	public static final int LEAF_CELL_CELLID			= 0;
	public static final int LEAF_CELL_AREACODE			= 1;
	public static final int LEAF_CELL_COUNTRYCODE		= 2;
	public static final int LEAF_CELL_NETWORKCODE		= 3;
	public static final int LEAF_CELL_LATITUDE			= 4;
	public static final int LEAF_CELL_LONGITUDE			= 5;


	public DeviceInfoCellular()
	{
		// Passes 0 as the node flags, unlike nodes that pass DIN_FLAG_RENDERABLE.
		super(getNodeName(), 0);
	}


	public static String getNodeName()
	{
		return "cellular";
	}


	@Override
	public boolean build(String nodePath)
	{
		// The top-level leaves are built against the full path, while the child builders receive
		// the path with the root node stripped.
		String subNode = stripRootNodeFromPath(nodePath);

		buildDeviceInfoLeaf(nodePath, cellLeafNames[LEAF_CELL_NETWORKTYPE]);
		buildDeviceInfoLeaf(nodePath, cellLeafNames[LEAF_CELL_NETWORKSTATUS]);
		buildDeviceInfoLeaf(nodePath, cellLeafNames[LEAF_CELL_CDMASID]);
		buildDeviceInfoLeaf(nodePath, cellLeafNames[LEAF_CELL_IMEI]);
		buildDeviceInfoLeaf(nodePath, cellLeafNames[LEAF_CELL_IMSI]);
		buildDeviceInfoLeaf(nodePath, cellLeafNames[LEAF_CELL_CARRIER]);
		buildDeviceInfoLeaf(nodePath, cellLeafNames[LEAF_CELL_RADIOTYPE]);
		buildDeviceInfoLeaf(nodePath, cellLeafNames[LEAF_CELL_PHONENUMBER]);

		// A child node is only created when the requested path includes it; render later detects
		// its absence through a null lookup and skips that section.
		if (queryIncludeNode(nodePath, nodeNames[NODE_ADAPTER]))
			buildAdapterInfo(subNode);

		if (queryIncludeNode(nodePath, nodeNames[NODE_LINESTATUS]))
			buildLineStatusInfo(subNode);

		if (queryIncludeNode(nodePath, nodeNames[NODE_CELLINFO]))
			buildCellInfoInfo(subNode);

		if (queryIncludeNode(nodePath, nodeNames[NODE_SIGNALSTRENGTH]))
			buildSignalStrengthInfo(subNode);

		if (queryIncludeNode(nodePath, nodeNames[NODE_DATA]))
			buildDataInfo(subNode);

		return true;
	}


	@SuppressLint("HardwareIds")
	@Override
	public boolean render()
	{
		// Without READ_PHONE_STATE render returns false before any leaf is written.
		if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
			return false;

		Context context = getContext();
		if (context == null)
			return false;

		TelephonyManager teleMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if (teleMgr == null)
			return false;

		// Null when there is no mobile network info, in which case the network type stays
		// CELL_NETWORK_UNKNOWN.
		NetworkInfo cellNwInfo = getNetworkInfoByType(ConnectivityManager.TYPE_MOBILE);
		int phoneType = teleMgr.getPhoneType();

		CellularInfo cellInfo = new CellularInfo();
		// Blocks for up to three seconds; the boolean result is not checked, so after a timeout
		// the snapshot can still hold a null service state and an ASU of 0.
		cellInfo.getStates(teleMgr);

		// Loaded lazily from the snapshot and kept here so the CDMA country-code branch can reuse
		// it instead of fetching it again.
		ServiceState serviceState = null;

		DeviceInfoLeaf leaf = getDeviceInfoLeaf(cellLeafNames[LEAF_CELL_NETWORKTYPE]);
		if (leaf != null)
		{
			int nwType = CELL_NETWORK_UNKNOWN;
			if (cellNwInfo != null)
			{
				// Only the eight subtypes listed are mapped; any other subtype, for example
				// NETWORK_TYPE_LTE, leaves the value at 0.
				switch (cellNwInfo.getSubtype())
				{
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					nwType = CELL_NETWORK_1XRTT;
					break;
				case TelephonyManager.NETWORK_TYPE_CDMA:
					nwType = CELL_NETWORK_CDMA;
					break;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					nwType = CELL_NETWORK_EDGE;
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					nwType = CELL_NETWORK_1XEVDO;
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					nwType = CELL_NETWORK_1XEVDV;
					break;
				case TelephonyManager.NETWORK_TYPE_GPRS:
					nwType = CELL_NETWORK_GPRS;
					break;
				case TelephonyManager.NETWORK_TYPE_HSDPA:
					nwType = CELL_NETWORK_HSDPA;
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
					nwType = CELL_NETWORK_UMTS;
					break;
				}
			}
			leaf.setValue(nwType);
		}

		leaf = getDeviceInfoLeaf(cellLeafNames[LEAF_CELL_NETWORKSTATUS]);
		if (leaf != null)
		{
			int nwStatus = CELL_STATUS_UNKNOWN;
			serviceState = cellInfo.getServiceState();
			if (serviceState != null)
			{
				// Emergency-only and unlisted states stay UNKNOWN; in service with roaming becomes
				// 16, in service at home becomes 2, out of service becomes 4 and power off becomes
				// 1.
				switch (serviceState.getState())
				{
				case ServiceState.STATE_EMERGENCY_ONLY:
					break;
				case ServiceState.STATE_IN_SERVICE:
					if (serviceState.getRoaming())
						nwStatus = CELL_STATUS_ROAMING;
					else
						nwStatus = CELL_STATUS_HOME;
					break;
				case ServiceState.STATE_OUT_OF_SERVICE:
					nwStatus = CELL_STATUS_ATTEMPTING;
					break;
				case ServiceState.STATE_POWER_OFF:
					nwStatus = CELL_STATUS_UNREGISTERED;
					break;
				}
			}
			leaf.setValue(nwStatus);
		}

		// If any of these getters returns null, the String setter still clears the leaf and marks
		// it touched, so an empty value is written.
		leaf = getDeviceInfoLeaf(cellLeafNames[LEAF_CELL_IMEI]);
		if (leaf != null)
			leaf.setValue(teleMgr.getDeviceId());

		leaf = getDeviceInfoLeaf(cellLeafNames[LEAF_CELL_IMSI]);
		if (leaf != null)
			leaf.setValue(teleMgr.getSubscriberId());

		leaf = getDeviceInfoLeaf(cellLeafNames[LEAF_CELL_CARRIER]);
		if (leaf != null)
			leaf.setValue(teleMgr.getNetworkOperatorName());

		leaf = getDeviceInfoLeaf(cellLeafNames[LEAF_CELL_RADIOTYPE]);
		// Stores the platform phone type constant as it is, without translating it to a
		// CELL_RADIOTYPE_* value.
		if (leaf != null)
			leaf.setValue(phoneType);

		leaf = getDeviceInfoLeaf(cellLeafNames[LEAF_CELL_PHONENUMBER]);
		if (leaf != null)
			leaf.setValue(teleMgr.getLine1Number());

		renderAdapter();

		DeviceInfoNode lineStatusNode = getDeviceInfoNode(nodeNames[NODE_LINESTATUS]);
		if (lineStatusNode != null)
		{
			leaf = lineStatusNode.getDeviceInfoLeaf(lnsLeafNames[LEAF_LNS_VOICELINE]);
			if (leaf != null)
			{
				int lineStatus = CELL_LINE_UNKNOWN;
				// Idle maps to READY, off-hook to CALLINPROGRESS and ringing to RINGING; any other
				// call state stays UNKNOWN.
				switch (teleMgr.getCallState())
				{
				case TelephonyManager.CALL_STATE_IDLE:
					lineStatus = CELL_LINE_READY;
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					lineStatus = CELL_LINE_CALLINPROGRESS;
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					lineStatus = CELL_LINE_RINGING;
					break;
				}
				leaf.setValue(lineStatus);
			}

			leaf = lineStatusNode.getDeviceInfoLeaf(lnsLeafNames[LEAF_LNS_DATALINE]);
			if (leaf != null)
			{
				int lineStatus = CELL_LINE_UNKNOWN;
				// Connected maps to READY, connecting to CONNECTING, disconnected to UNAVAILABLE
				// and suspended to ASLEEP; other data states stay UNKNOWN.
				switch (teleMgr.getDataState())
				{
				case TelephonyManager.DATA_CONNECTED:
					lineStatus = CELL_LINE_READY;
					break;
				case TelephonyManager.DATA_CONNECTING:
					lineStatus = CELL_LINE_CONNECTING;
					break;
				case TelephonyManager.DATA_DISCONNECTED:
					lineStatus = CELL_LINE_UNAVAILABLE;
					break;
				case TelephonyManager.DATA_SUSPENDED:
					lineStatus = CELL_LINE_ASLEEP;
					break;
				}
				leaf.setValue(lineStatus);
			}
		}

		DeviceInfoNode cellInfoNode = getDeviceInfoNode(nodeNames[NODE_CELLINFO]);
		if (cellInfoNode != null)
		{
			// Cell location needs coarse location permission; without it only the operator-derived
			// country and network codes further down can be filled.
			if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				// Asks the platform for a fresh cell location before reading the current one.
				CellLocation.requestLocationUpdate();
				CellLocation cellLocation = teleMgr.getCellLocation();
				if (cellLocation != null)
				{
					// The cast is chosen by phone type, so a GSM phone reads the GSM cell and area
					// code and a CDMA phone reads the base station, network and system ids.
					if (phoneType == TelephonyManager.PHONE_TYPE_GSM)
					{
						GsmCellLocation gsmCellLocation = (GsmCellLocation)cellLocation;
						leaf = cellInfoNode.getDeviceInfoLeaf(cellInfoLeafNames[LEAF_CELL_CELLID]);
						if (leaf != null)
							leaf.setValue(gsmCellLocation.getCid());
						leaf = cellInfoNode.getDeviceInfoLeaf(cellInfoLeafNames[LEAF_CELL_AREACODE]);
						// Only the low 16 bits of the area code are kept; for example, a value of
						// -1 is stored as 65535.
						if (leaf != null)
							leaf.setValue(gsmCellLocation.getLac() & 0x0000ffff);
					}
					// TODO: LTE is not included yet
					else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA)
					{
						CdmaCellLocation cdmaCellLocation = (CdmaCellLocation)cellLocation;
						leaf = cellInfoNode.getDeviceInfoLeaf(cellInfoLeafNames[LEAF_CELL_CELLID]);
						if (leaf != null)
							leaf.setValue(cdmaCellLocation.getBaseStationId());
						leaf = cellInfoNode.getDeviceInfoLeaf(cellInfoLeafNames[LEAF_CELL_AREACODE]);
						if (leaf != null)
							leaf.setValue(cdmaCellLocation.getNetworkId());

						// Base station coordinates are given in units of 0.25 seconds
						leaf = cellInfoNode.getDeviceInfoLeaf(cellInfoLeafNames[LEAF_CELL_LATITUDE]);
						if (leaf != null)
						{
							// 90 degrees is 90 x 3600 x 4 = 1,296,000 quarter-seconds, so 648000
							// gives 45.0; Integer.MAX_VALUE means unknown, and the leaf is then
							// left untouched.
							int latitude = cdmaCellLocation.getBaseStationLatitude();
							if (latitude != Integer.MAX_VALUE)
								leaf.setValue(String.valueOf(latitude * 90.0 / 1.296E06));
						}
						leaf = cellInfoNode.getDeviceInfoLeaf(cellInfoLeafNames[LEAF_CELL_LONGITUDE]);
						if (leaf != null)
						{
							// 180 degrees is 2,592,000 quarter-seconds, so -1296000 gives -90.0;
							// Integer.MAX_VALUE leaves the leaf untouched.
							int longitude = cdmaCellLocation.getBaseStationLongitude();
							if (longitude != Integer.MAX_VALUE)
								leaf.setValue(String.valueOf(longitude * 180.0 / 2.592E06));
						}
						leaf = cellInfoNode.getDeviceInfoLeaf(cellInfoLeafNames[LEAF_CELL_NETWORKCODE]);
						if (leaf != null)
						{
							int systemId = cdmaCellLocation.getSystemId();
							// A system id of -1 is not written; otherwise the CDMA system id
							// becomes the network code.
							if (systemId != -1)
								leaf.setValue(systemId);
						}
					}
				}
			}

			// If GSM, split the network operator string into country and network code
			if (phoneType == TelephonyManager.PHONE_TYPE_GSM)
			{
				// The numeric operator holds the country code in its first three digits and the
				// network code in the rest; "310260" gives 310 and 260, and "24001" gives 240 and
				// 1 because parseInt drops the leading zero.
				String networkOperator = teleMgr.getNetworkOperator();
				if ((networkOperator != null) && (networkOperator.length() > 0))
				{
					try
					{
						leaf = cellInfoNode.getDeviceInfoLeaf(cellInfoLeafNames[LEAF_CELL_COUNTRYCODE]);
						if (leaf != null)
							leaf.setValue(Integer.parseInt(networkOperator.substring(0, 3)));
						leaf = cellInfoNode.getDeviceInfoLeaf(cellInfoLeafNames[LEAF_CELL_NETWORKCODE]);
						if (leaf != null)
							leaf.setValue(Integer.parseInt(networkOperator.substring(3)));
					}
					catch (NumberFormatException e)
					{
						// A non-numeric part is only printed; if the network code fails to parse,
						// the country code set just before it remains.
						e.printStackTrace();
					}
				}
			}

			// If CDMA, take the country code from the numeric operator of the service state
			else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA)
			{
				leaf = cellInfoNode.getDeviceInfoLeaf(cellInfoLeafNames[LEAF_CELL_COUNTRYCODE]);
				if (leaf != null)
				{
					// The service state has not been read yet if the network status leaf was not
					// built, so it is loaded from the snapshot here.
					if (serviceState == null)
						serviceState = cellInfo.getServiceState();
					if (serviceState != null)
					{
						String networkOperator = serviceState.getOperatorNumeric();
						if ((networkOperator != null) && (networkOperator.length() >= 3))
							leaf.setValue(networkOperator.substring(0, 3));
					}
				}
			}
		}

		DeviceInfoNode signalInfoNode = getDeviceInfoNode(nodeNames[NODE_SIGNALSTRENGTH]);
		if (signalInfoNode != null)
		{
			leaf = signalInfoNode.getDeviceInfoLeaf(signalLeafNames[LEAF_SIGNAL_PERCENTAGE]);
			// ASU from 0 to 31 is scaled to a percentage and rounded down; an ASU of 15 gives
			// floor(48.39) = 48.
			if (leaf != null)
				leaf.setValue((int)Math.floor((double)cellInfo.getAsu() / 31.0 * 100.0));
			// The conversion is dBm = 2 x ASU - 113; an ASU of 15 gives -83, and the default ASU
			// of 0 after a timeout gives -113.
			leaf = signalInfoNode.getDeviceInfoLeaf(signalLeafNames[LEAF_SIGNAL_DBM]);
			// ASU to dBm
			if (leaf != null)
				leaf.setValue(cellInfo.getAsu() * 2 - 113);
		}

		renderData();

		freeAdapterInfo();

		return true;
	}


	/**
	 * Creates the line-status compound node with its voice and data leaves, which render later
	 * looks up by the same names.
	 */
	private void buildLineStatusInfo(String nodePath)
	{
		CompoundNode lineStatusNode = buildCompoundNode(nodeNames[NODE_LINESTATUS]);
		lineStatusNode.buildDeviceInfoLeaf(nodePath, lnsLeafNames[LEAF_LNS_VOICELINE]);
		lineStatusNode.buildDeviceInfoLeaf(nodePath, lnsLeafNames[LEAF_LNS_DATALINE]);
	}


	/**
	 * Creates all six cell-info leaves; render fills only those its phone type and permissions
	 * allow.
	 */
	private void buildCellInfoInfo(String nodePath)
	{
		CompoundNode cellInfoNode = buildCompoundNode(nodeNames[NODE_CELLINFO]);
		cellInfoNode.buildDeviceInfoLeaf(nodePath, cellInfoLeafNames[LEAF_CELL_CELLID]);
		cellInfoNode.buildDeviceInfoLeaf(nodePath, cellInfoLeafNames[LEAF_CELL_AREACODE]);
		cellInfoNode.buildDeviceInfoLeaf(nodePath, cellInfoLeafNames[LEAF_CELL_COUNTRYCODE]);
		cellInfoNode.buildDeviceInfoLeaf(nodePath, cellInfoLeafNames[LEAF_CELL_NETWORKCODE]);
		cellInfoNode.buildDeviceInfoLeaf(nodePath, cellInfoLeafNames[LEAF_CELL_LATITUDE]);
		cellInfoNode.buildDeviceInfoLeaf(nodePath, cellInfoLeafNames[LEAF_CELL_LONGITUDE]);
	}


	/**
	 * One-shot snapshot of service state and signal strength, collected by a listener that runs on
	 * a temporary looper thread and is read by the caller after that thread has ended or timed
	 * out.
	 */
	private class CellularInfo
	{

		private ServiceState serviceState;
		private TelephonyManager teleMgr;
		/**
		 * Callbacks still needed before the worker's looper quits; it is changed only inside
		 * listener callbacks on the worker thread.
		 */
		private int statesLeft;
		private int asu;
		/**
		 * Written by the worker thread and read by the calling thread when the wait times out,
		 * hence volatile.
		 */
		private volatile Looper looper;


		public CellularInfo()
		{
			serviceState = null;
			teleMgr = null;
			asu = 0;
		}


		public boolean getStates(TelephonyManager teleMgr)
		{
			this.teleMgr = teleMgr;

			// Two callbacks are expected, one for service state and one for signal strength.
			statesLeft = 2;

			Runnable r = new Runnable() {
				@Override
				public void run() {
					internalRun();
				}
			};
			Thread t = new Thread(r);
			boolean result = false;
			try
			{
				t.start();
				// Waits at most 3000 ms; if the worker is still alive it is interrupted and its
				// looper told to quit, so Looper.loop returns and the listener is removed.
				t.join(3000);
				if (t.isAlive())
				{
					t.interrupt();
					Looper l = looper;
					// The looper can still be null if the worker has not yet reached
					// Looper.prepare.
					if (l != null)
						l.quit();
					// Thrown only to skip setting the result, so a timeout returns false.
					throw new Exception();
				}
				result = true;
			}
			catch (Exception e)
			{
				// NOP, exception=false
			}
			return result;
		}


		public ServiceState getServiceState()
		{
			return serviceState;
		}


		public int getAsu()
		{
			return asu;
		}


		private void internalRun()
		{
			// The listener created below delivers its callbacks through this thread's looper, so
			// the thread needs one prepared before the listener is made.
			Looper.prepare();
			final Looper myLooper = Looper.myLooper();
			looper = myLooper;
			PhoneStateListener phoneListener = new PhoneStateListener() {

				@Override
				public void onServiceStateChanged(ServiceState serviceState)
				{
					// Read by the caller only after the join, so this value is only picked up once
					// the worker has finished or timed out.
					CellularInfo.this.serviceState = serviceState;
					exitIfStatesRead();
				}

				@Override
				public void onSignalStrengthChanged(int asu)
				{
					CellularInfo.this.asu = asu;
					exitIfStatesRead();
				}

				private void exitIfStatesRead()
				{
					// Any two callbacks end the loop, even two of the same kind, so a second
					// signal update before any service state would quit without a service state.
					statesLeft--;
					if (statesLeft == 0)
						myLooper.quit();
				}

			};

			try
			{
				//noinspection deprecation
				teleMgr.listen(phoneListener, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
				// Blocks until the looper quits, either after two callbacks or when the caller
				// times out; listening is then switched off.
				Looper.loop();
				//noinspection deprecation
				teleMgr.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}

}
