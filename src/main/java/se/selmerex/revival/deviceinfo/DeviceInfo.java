/*
 * Collects a snapshot of hardware and network details on an Android device by parsing kernel files
 * under /proc and /sys, shell command output, and platform services reached through the stored
 * Context. Each getter on the outer class builds a new inner-class object whose constructor reads
 * its sources once, so every call gives a fresh snapshot and the inner getters then only return
 * stored fields. System properties from getprop are parsed once and cached in the outer object
 * until refreshSystemProperties clears them; AdapterInfo reads DNS servers from that cache.
 * Failures while reading files or commands are caught and printed, leaving the affected fields at
 * their initial defaults.
 */
package se.selmerex.revival.deviceinfo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import se.selmerex.revival.Compability;
import se.selmerex.revival.core.NetworkConnection;
import se.selmerex.util.Util;

/// 기종정보취득을 위한 클라스
public class DeviceInfo {
	/**
	 * Used by the inner classes for system services, the sticky battery broadcast and system
	 * settings; AdapterInfo asks its application context for the WifiManager.
	 */
	private Context context;
	
	public DeviceInfo(Context context) {
		this.context = context;
	}
	
	/**
	 * Each call constructs a new object that reads its sources immediately, so repeated calls
	 * repeat the file, command or service I/O.
	 */
	public CpuInfo getCpuInfo() 				{ return new CpuInfo(); }
	public OsInfo getOsInfo() 					{ return new OsInfo(); }
	public MemoryInfo getMemoryInfo()			{ return new MemoryInfo(); }
	public BatteryInfo getBatteryInfo() 		{ return new BatteryInfo(); }
	public DisplayInfo getDisplayInfo() 		{ return new DisplayInfo(); }
	public AdapterInfo getAdapterInfo(int networkType)	{ return new AdapterInfo(networkType); }

	/**
	 * Lazily filled cache of getprop output; null means either not yet loaded or the last load
	 * failed.
	 */
	private Hashtable<String, String> systemProperties = null;
	/**
	 * Returns an empty string both when the property is absent and when getprop could not be run;
	 * a failed load leaves the cache null, so the next call tries again.
	 */
	public String getSystemProperty(String name) {
		if(systemProperties==null) {
			systemProperties = loadSystemProperties();
			if (systemProperties == null)
				return "";
		}
		
		String propertyValue = systemProperties.get(name);
		if (propertyValue == null)
			return "";
		return propertyValue;
	}
	
	/**
	 * Only drops the cache; the reload happens on the next getSystemProperty call.
	 */
	public void refreshSystemProperties() {
		systemProperties = null;
	} 
	
	/**
	 * Returns null on any exception, including failure to start getprop, so callers see the whole
	 * map as unavailable rather than partly filled.
	 */
	private Hashtable<String, String> loadSystemProperties() {
		try {
			BufferedReader bufReader = Util.execCommandForInput("getprop");
			Hashtable<String, String> properties = new Hashtable<String, String>();
	
			String strLine;
			while ((strLine = bufReader.readLine()) != null) {
				if (TextUtils.isEmpty(strLine))
					continue;
				int divIndex = strLine.indexOf(':');
				if (divIndex < 0)
					continue;
				
				// getprop prints lines shaped like [name]: [value]; for [a.b]: [x] the colon is at
				// index 5, so substring(1, 4) strips the brackets and gives a.b.
				String strName = strLine.substring(1, divIndex - 1);
				// The value starts three characters past the colon, after ": [", and the final ']'
				// is dropped: for [a.b]: [x] this is substring(8, 9), giving x. Only the first
				// colon splits the line, so colons inside a value are kept.
				String strValue = strLine.substring(divIndex + 3, strLine.length() - 1);
				properties.put(strName, strValue);
			}
			return properties;
			
		} catch (Exception ex) {
			return null;
		}
	}
	
	/// CPU 정보를 Access 하기 위한 클라스
	public class CpuInfo {
		private String processor = "";
		private String speed = "";
		private String features = "";
		private String architecture = "";
		
		/**
		 * Reads /proc/cpuinfo at construction; fields whose key never appears stay empty strings.
		 */
		CpuInfo() {
			initialize();
		}
		
		private void initialize() {
			try {
				BufferedReader bufReader = Util.readFileForInput("/proc/cpuinfo");
				String strLine;
				while ((strLine = bufReader.readLine()) != null) {
					if (TextUtils.isEmpty(strLine))
						continue;
					int divIndex = strLine.indexOf(':');
					if (divIndex < 0)
						continue;
					
					// Keys in /proc/cpuinfo are padded before the colon, so both sides are
					// trimmed; the value starts two characters past the colon to skip ": ".
					String strName = strLine.substring(0, divIndex).trim();
					String strValue = strLine.substring(divIndex + 2).trim();
					
					// Numeric processor values, the per-core indices, are skipped and only the
					// first non-numeric one is kept as the name; the other keys may repeat per
					// core and the last occurrence wins.
					if (strName.equalsIgnoreCase("processor")) {
						if (processor.length() == 0 && !TextUtils.isDigitsOnly(strValue))
							processor = strValue;
					}
					else if (strName.equalsIgnoreCase("bogomips")) {
						speed = strValue;
					}
					else if (strName.equalsIgnoreCase("features")) {
						features = strValue;
					}
					else if (strName.equalsIgnoreCase("CPU architecture")) {
						architecture = strValue;
					}
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		
		/// 프로세스서 이름
		public String getProcessor() {
			return processor;
		}

		/// 프로세스서 속도
		public String getSpeed() {
			return speed;
		}

		/// CPU 기능 목록
		public String getFeatures() {
			return features;
		}

		/// 결과구조 Ex:v7
		public String getArchitecture() {
			return architecture;
		}
	}
	
	/**
	 * Holds the first line of /proc/version, trimmed, or an empty string if the file cannot be
	 * read.
	 */
	public class OsInfo {
		private String version = "";
		
		OsInfo() {
			initialize();
		}
		
		private void initialize() {
			try {
				BufferedReader bufReader = Util.readFileForInput("/proc/version");
				String line = bufReader.readLine();
				if (line != null)
					version = line.trim();
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}

		/// 운영체계 판본을 취득 
		public String getVersion() {
			return version;
		}
	}
	
	/// 기억용량관련 정보
	public class MemoryInfo {
		private long total = 0;
		private long free = 0;
		private long fileBuffers = 0;
		private long cached = 0;
		private long swapTotal = 0;
		private long swapFree = 0;
		
		/**
		 * Reads /proc/meminfo once; every stored value is converted to bytes.
		 */
		MemoryInfo() {
			initialize();
		}
		
		private void initialize() {
			try {
				BufferedReader bufReader = Util.readFileForInput("/proc/meminfo");
				String line;
				while ((line = bufReader.readLine()) != null) {
					if (TextUtils.isEmpty(line))
						continue;
					int divIndex = line.indexOf(':');
					if (divIndex < 0)
						continue;
					
					String strName = line.substring(0, divIndex).trim();
					// Each value is taken to end in a three-character unit such as " kB", which is
					// cut off before parsing; for "MemTotal:  2048 kB" this yields 2048, and total
					// becomes 2048 * 1024 = 2097152 bytes.
					String strValue = line.substring(divIndex + 1, line.length() - 3).trim();
					// A value that does not parse throws, and the catch ends the whole loop, so
					// keys on later lines keep 0.
					long value = Long.parseLong(strValue);
					
					// Names are matched case-insensitively; other keys are parsed but ignored.
					if (strName.equalsIgnoreCase("memtotal")) {
						total = value*1024;
					}
					else if (strName.equalsIgnoreCase("memfree")) {
						free = value*1024;
					}
					else if (strName.equalsIgnoreCase("buffers")) {
						fileBuffers = value*1024;
					}
					else if (strName.equalsIgnoreCase("cached")) {
						cached = value*1024;
					}
					else if (strName.equalsIgnoreCase("swaptotal")) {
						swapTotal = value*1024;
					}
					else if (strName.equalsIgnoreCase("swapfree")) {
						swapFree = value*1024;
					}
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}

		/// 전체기억용량 취득 
		public long getTotal() {
			return total;
		}

		/// 자유용량 취득
		public long getFree() {
			return free;
		}

		/// file buffer 의 용량 취득
		public long getFileBuffers() {
			return fileBuffers;
		}

		/// 캶쉬용량 취득
		public long getCached() {
			return cached;
		}

		/// 스왑 전체용량 취득
		public long getSwapTotal() {
			return swapTotal;
		}

		/// 스왑 자유용량 취득
		public long getSwapFree() {
			return swapFree;
		}
	}
	
	/**
	 * Combines the battery sysfs files with the sticky ACTION_BATTERY_CHANGED broadcast to report
	 * level, text states and the power source.
	 */
	public class BatteryInfo {
		/**
		 * Possible results of getAClineStatus; initialize assigns ONLINE, USB or OFFLINE, and
		 * UNKNOWN is only the starting value.
		 */
		public static final int AC_LINE_STATUS_OFFLINE	= 3;
		public static final int AC_LINE_STATUS_ONLINE	= 1;
		public static final int AC_LINE_STATUS_UNKNOWN	= -1;
		public static final int AC_LINE_STATUS_USB		= 2;
		private int level = -1;
		private int acLineStatus = AC_LINE_STATUS_UNKNOWN;
		private String technology = "";
		private String status = "";
		private String health = "";
		
		BatteryInfo() {
			initialize();
		}
		
		/**
		 * All steps share one try block, so a missing or unparsable file skips every later read
		 * and the charger check, leaving acLineStatus at UNKNOWN.
		 */
		private void initialize() {
			try {
				BufferedReader bufReader = Util.readFileForInput("/sys/class/power_supply/battery/capacity");
				String line = bufReader.readLine();
				if (line != null) {
					line = line.trim();
					level = Integer.parseInt(line);
				}

				bufReader = Util.readFileForInput("/sys/class/power_supply/battery/technology");
				line = bufReader.readLine();
				if (line != null) {
					technology = line.trim();
				}
				
				bufReader = Util.readFileForInput("/sys/class/power_supply/battery/status");
				line = bufReader.readLine();
				if (line != null) {
					status = line.trim();
				}
				
				bufReader = Util.readFileForInput("/sys/class/power_supply/battery/health");
				line = bufReader.readLine();
				if (line != null) {
					health = line.trim();
				}
				
				IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
				// Passing a null receiver returns the current sticky battery intent without
				// registering anything, so nothing has to be unregistered.
				Intent batteryStatus = context.registerReceiver(null, ifilter);
				// This local int shadows the String field status, so the field keeps the sysfs
				// text.
				int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				// Full counts as charging, so a fully charged device on a charger still reports
				// its power source.
				boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
				                     status == BatteryManager.BATTERY_STATUS_FULL;
				if (isCharging) {
					status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
					// Any plug value other than AC, including wireless or a missing extra (-1), is
					// reported as AC_LINE_STATUS_USB.
					acLineStatus = status == BatteryManager.BATTERY_PLUGGED_AC ? AC_LINE_STATUS_ONLINE : AC_LINE_STATUS_USB;
				}
				else {
					// When not charging the line is reported offline without reading the plug
					// extra.
					acLineStatus = AC_LINE_STATUS_OFFLINE;
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}

		/// 배터리 용량 (0 ~ 100%)
		public int getLevel() {
			return level;
		}

		/// 배터리 방전기술 (Ni/Cd, NiMH, Li-ion 등...)
		public String getTechnology() {
			return technology;
		}

		/// 배터리 상태 (충전중, 충전완료, 방전중...)
		public String getStatus() {
			return status;
		}

		/// 배터리 건강상태 (O.K, 과전압...)
		public String getHealth() {
			return health;
		}

		/// 충전전원 접속 상태. AC_LINE_STATUS_ 상수값 비교로 판정가능
		public int getAClineStatus() {
			return acLineStatus;
		}
	}

	/**
	 * bitsPerPixel stays -1 when the fb0 file cannot be read or parsed.
	 */
	public class DisplayInfo {
		private int bitsPerPixel = -1;
		private int width = 0;
		private int height = 0;
		
		DisplayInfo() {
			initialize();
		}
		
		private void initialize() {
			try {
				BufferedReader bufReader = Util.readFileForInput("/sys/class/graphics/fb0/bits_per_pixel");
				String line = bufReader.readLine();
				if (line != null) {
					line = line.trim();
					bitsPerPixel = Integer.parseInt(line);
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
			
			// Outside the try block, so the screen size is still read when the framebuffer file is
			// missing; width and height are pixels of the default display.
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			if (windowManager != null) {
				DisplayMetrics displayMetrics = new DisplayMetrics();
				windowManager.getDefaultDisplay().getMetrics(displayMetrics);
				width = displayMetrics.widthPixels;
				height = displayMetrics.heightPixels;
			}
		}

		/// 표시부의 색상수 취득
		public int getBitsPerPixel() {
			return bitsPerPixel;
		}

		/// 표시부의 가로폭 취득
		public int getWidth() {
			return width;
		}

		/// 표시부의 세로폭 취득
		public int getHeight() {
			return height;
		}
	}
	
	/// 통신관련 장치에 대한 정보
	public class AdapterInfo {
		/**
		 * Selectors accepted by getAdapterInfo; ANY follows the active network. After construction
		 * networkType is CELLULAR or WIFI, or stays ANY when no network was found.
		 */
		public static final int NETWORK_TYPE_ANY 	  = 0;
		public static final int NETWORK_TYPE_CELLULAR = 1;
		public static final int NETWORK_TYPE_WIFI	  = 2;
		private String ipv4 = "";
		private String dns1 = "";
		private String dns2 = "";
		private String dhcp = "";
		private String gateway = "";
		private String subnet = "";
		private String mac = "";
		private String device = "";
		private long bytesSent = 0;
		private long bytesReceived = 0;
		private long packetsFailed = 0;
		private NetworkInfo networkInfo = null;
		private int networkType = NETWORK_TYPE_ANY;
		private long lastConnected = 0;
		
		AdapterInfo(int type) {
			initialize(type);
		}
		
		@SuppressLint("HardwareIds")
		private void initialize(int type) {
			// If the connectivity service or the requested network is missing, every field keeps
			// its default and networkType stays NETWORK_TYPE_ANY.
			ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(connMgr==null)
				return;
			
			// A specific type asks for that network even when it is not the active one, so it may
			// be returned while disconnected.
			if(type==NETWORK_TYPE_ANY)
				networkInfo = connMgr.getActiveNetworkInfo();
			else
				networkInfo = connMgr.getNetworkInfo(type==NETWORK_TYPE_CELLULAR ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI);
			
			if(networkInfo==null)
				return;
			
			// 셸 명령으로 주소정보를 얻는가의 여부 (WifiManager 를 못 쓸 때)
			boolean useShell = true;
			// Only TYPE_MOBILE counts as cellular; every other type takes the Wi-Fi path. useShell
			// stays true for cellular or when no WifiManager exists, and then IP, mask and DNS are
			// later taken from ifconfig and getprop.
			if (networkInfo.getType()==ConnectivityManager.TYPE_MOBILE) {
				networkType = NETWORK_TYPE_CELLULAR;
				lastConnected = NetworkConnection.getLastConnectedCellular();
			}
			else {
				networkType = NETWORK_TYPE_WIFI;
				lastConnected = NetworkConnection.getLastConnectedWifi();
				WifiManager wifiMgr = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				if(wifiMgr!=null) {
					useShell = false;
					DhcpInfo dhcpInfo = wifiMgr.getDhcpInfo();
					if(dhcpInfo!=null) {
						// A zero address means DHCP gave none, so ipv4 stays empty and may be
						// filled from WifiInfo below.
						if(dhcpInfo.ipAddress!=0)
							ipv4 = Util.IpAddressFromInt(dhcpInfo.ipAddress);
						dhcp = Util.IpAddressFromInt(dhcpInfo.serverAddress);
						dns1 = Util.IpAddressFromInt(dhcpInfo.dns1);
						dns2 = Util.IpAddressFromInt(dhcpInfo.dns2);
						gateway = Util.IpAddressFromInt(dhcpInfo.gateway);
						subnet = Util.IpAddressFromInt(dhcpInfo.netmask);
					}
					else {
						// Without DHCP data, static addresses saved in system settings are used;
						// unset ones leave their fields empty.
						String strStaticIp = Settings.System.getString(context.getContentResolver(), Settings.System.WIFI_STATIC_IP);
						if (strStaticIp != null)
							ipv4 = strStaticIp;
						strStaticIp = Settings.System.getString(context.getContentResolver(), Settings.System.WIFI_STATIC_DNS1);
						if (strStaticIp != null)
							dns1 = strStaticIp;
						strStaticIp = Settings.System.getString(context.getContentResolver(), Settings.System.WIFI_STATIC_DNS2);
						if (strStaticIp != null)
							dns2 = strStaticIp;
						strStaticIp = Settings.System.getString(context.getContentResolver(), Settings.System.WIFI_STATIC_GATEWAY);
						if (strStaticIp != null)
							gateway = strStaticIp;
						strStaticIp = Settings.System.getString(context.getContentResolver(), Settings.System.WIFI_STATIC_NETMASK);
						if (strStaticIp != null)
							subnet = strStaticIp;
					}
					
					WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
					if (wifiInfo!=null) {
						mac = wifiInfo.getMacAddress();
						// A MAC containing 00:00:00:00, such as 02:00:00:00:00:00, is replaced by
						// the wlan0 hardware address when it can be read.
						if(mac.contains("00:00:00:00")) mac = getMacAddressFromNetworkInterface();
						if(ipv4.length()==0)
							ipv4 = Util.IpAddressFromInt(wifiInfo.getIpAddress());
					}
				}
			}
			
			// A disconnected network stops here with only the manager values, so device name and
			// traffic counters stay empty or zero.
			if(!networkInfo.isConnected())
				return;
			
			try {
				BufferedReader bufReader = Util.readFileForInput("/proc/net/arp");
				// Only the first ARP entry after the skipped header line is examined.
				bufReader.readLine();	// "IP address       HW type     Flags       HW address            Mask     Device"
				String strLine = bufReader.readLine();
				// The entry is read by fixed columns: IP address in 0-16, hardware address in
				// 41-60 and device name from 72; the length check makes sure the device column
				// exists. Gateway and MAC already set from the managers are kept.
				if(strLine!=null && strLine.length()>72) {
					if(gateway.length()==0)
						gateway = strLine.substring(0,16).trim();
					if(mac.length()==0)
						mac = strLine.substring(41,60).trim();
					device = strLine.substring(72).trim();
				}
				else
				{
					// With no usable ARP entry, the interface picked by findNetworkInterfaceByType
					// supplies the device name, and its route and sysfs address supply gateway and
					// MAC.
					NetworkInterface netInf = findNetworkInterfaceByType(networkType);
					if(netInf!=null) {
						device = netInf.getName();

						if(!TextUtils.isEmpty(device)) {
							// Runs through sh so the pipe to awk works; in a route line of the
							// form "default via X dev Y" the third field is the gateway X.
							String[] command = new String[]{"/system/bin/sh", "-c", "ip route show 0.0.0.0/0 dev "+device+" | awk '{print $3}'"};
							BufferedReader reader = Util.execCommandForInput(command);
							gateway = reader.readLine();
							reader.close();

							reader = Util.readFileForInput("/sys/class/net/"+device+"/address");
							mac = reader.readLine();
							reader.close();
						}

						// Placeholders replace null or empty results from the route query or
						// address file, but only when an interface was found.
						if(TextUtils.isEmpty(gateway))
							gateway = "0.0.0.0";
						if(TextUtils.isEmpty(mac))
							mac = "00:00:00:00:00:00";
					}
				}
				bufReader.close();

				// On the shell path, a first ifconfig line containing "ip A mask M " yields A and
				// M, each taken up to the next space; a token with no following space leaves its
				// field unchanged.
				if(useShell && !TextUtils.isEmpty(device)) {
					String[] command = new String[]{"ifconfig" , device};
					bufReader = Util.execCommandForInput(command);
					strLine = bufReader.readLine();
					if (strLine != null) {
						int iStart = strLine.indexOf("ip ");
						if (iStart != -1) {
							iStart += 3;
							int iEnd = strLine.indexOf(' ', iStart);
							if (iEnd != -1)
								ipv4 = strLine.substring(iStart, iEnd);
						}
						iStart = strLine.indexOf("mask ");
						if (iStart != -1) {
							iStart += 5;
							int iEnd = strLine.indexOf(' ', iStart);
							if (iEnd != -1)
								subnet = strLine.substring(iStart, iEnd);
						}
					}
					bufReader.close();

					// DNS servers come from the cached system properties, so they reflect the last
					// getprop run until refreshSystemProperties is called.
					dns1 = getSystemProperty("net.dns1");
					dns2 = getSystemProperty("net.dns2");
				}

				// Counters are the kernel's cumulative interface statistics; packetsFailed adds
				// receive and transmit errors.
				if(device.length()>0) {
					String strRoot = "/sys/class/net/" + device + "/statistics/";
					bytesReceived = Util.readFileForLong(strRoot + "rx_bytes");
					bytesSent = Util.readFileForLong(strRoot + "tx_bytes");
					packetsFailed = Util.readFileForLong(strRoot + "rx_errors") + Util.readFileForLong(strRoot + "tx_errors");
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Looks only at wlan0 and formats its hardware bytes as uppercase hex joined by colons, so
		 * bytes 0x0A and 0xFF give 0A:FF. Returns 02:00:00:00:00:00 when wlan0 is absent, has no
		 * address, or listing fails.
		 */
		private String getMacAddressFromNetworkInterface() {
			try {
				List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
				for (NetworkInterface nif : all) {
					if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

					byte[] macBytes = nif.getHardwareAddress();
					if (macBytes == null) continue;

					StringBuilder macAddress = new StringBuilder();
					for (byte b : macBytes) {
						// %02X on a byte prints two digits even for negative values, so 0xFF
						// appears as FF, not a sign-extended value.
						macAddress.append(String.format("%02X:", b));
					}

					if (macAddress.length() > 0) {
						// Removes the colon left after the last byte.
						macAddress.deleteCharAt(macAddress.length() - 1);
					}
					return macAddress.toString();
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
			return "02:00:00:00:00:00";
		}
				
		/// 자료접속유형 (제식 또는 Wifi)
		public int getNetworkType()							{ return networkType; }
		/// IP 번지 취득
		public String GetIpAddress() 						{ return ipv4; }
		/// Dns 1 번지 취득
		public String getDns1() 							{ return dns1; }
		/// Dns 2 번지 취득
		public String getDns2() 							{ return dns2; }
		/// DHCP 서버 번지 취득
		public String getDhcp() 							{ return dhcp; }
		/// Gateway 번지 취득
		public String getGateway() 							{ return gateway; }
		/// Subnet mask 번지 취득
		public String getSubnetMask() 						{ return subnet; }
		/// Mac 번지 취득
		public String getMacAddress() 						{ return mac; }
		/// 접속장치이름 취득
		public String getDeviceName() 						{ return device; }
		/// 부여된 자료수 취득
		public long getBytesSent() 							{ return bytesSent; }
		/// 접수된 자료수 취득
		public long getBytesReceived() 						{ return bytesReceived; }
		/// 실패된 자료이동 수 (0~)
		public long getPacketsFailed() 						{ return packetsFailed; }
		/// 접속상태 조사용 NetworkInfo 자료구조 취득
		public NetworkInfo getNetworkInfo() 				{ return networkInfo; }
		/// 최종접속시간 돌려주기
		public long getLastConnected()						{ return lastConnected; }

		/**
		 * Returns the first non-loopback interface; for cellular, when
		 * Compability.isGingerBreadOrLater() holds, it must also be point-to-point. Otherwise
		 * loopback is detected only by the name lo. Returns null when nothing matches or listing
		 * fails.
		 */
		private NetworkInterface findNetworkInterfaceByType(int type) {
			try {
				Enumeration<NetworkInterface> listNetworkInterface = NetworkInterface.getNetworkInterfaces();
				while (listNetworkInterface.hasMoreElements()) {
					NetworkInterface networkInterface = listNetworkInterface.nextElement();
					if((Compability.isGingerBreadOrLater() ? networkInterface.isLoopback() : networkInterface.getName().equals("lo")) ||
					   (type==NETWORK_TYPE_CELLULAR && Compability.isGingerBreadOrLater() && !networkInterface.isPointToPoint()))
						continue;
					return networkInterface;
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
	}
}
