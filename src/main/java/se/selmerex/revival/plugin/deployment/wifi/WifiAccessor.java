/*
 * Adds, updates or removes a saved Wi-Fi network on an Android device, as described by a
 * WifiSettings record. newInstance returns a nested subclass when
 * Compability.isJellybeanMR2OrLater() is true; that subclass builds a WifiEnterpriseConfig from
 * certificate bytes. Otherwise the base class writes enterprise fields by reflection, using
 * keystore alias strings. applyConfiguration turns Wi-Fi on if needed and looks up any network
 * with the same quoted SSID. It then either fills in a WifiConfiguration (security, then
 * enterprise, then proxy) and adds or updates it, or removes the found network. It saves the
 * result and may finally switch Wi-Fi off.
 */
package se.selmerex.revival.plugin.deployment.wifi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

import se.selmerex.revival.Compability;
import se.selmerex.revival.RevivalException;
import se.selmerex.util.Reflection;

public class WifiAccessor {
	
	//android.net.wifi.WifiConfiguration.EnterpriseField (hidden)
	private static final String INT_ENTERPRISEFIELD_NAME = 
			"android.net.wifi.WifiConfiguration$EnterpriseField";
	
	/**
	 * Names of public WifiConfiguration fields matched by reflection in the base
	 * applyEnterpriseConfiguration; depending on the platform each holds either an EnterpriseField
	 * object, written through its setValue method, or a value assigned directly.
	 */
	private static final String INT_ANONYMOUS_IDENTITY = "anonymous_identity";
	private static final String INT_CA_CERT = "ca_cert";
	private static final String INT_CLIENT_CERT = "client_cert";
	private static final String INT_EAP = "eap";
	private static final String INT_IDENTITY = "identity";
	private static final String INT_PASSWORD = "password";
	private static final String INT_PHASE2 = "phase2";
	private static final String INT_PRIVATE_KEY = "private_key";
	
	/**
	 * Used only to reach the WifiManager system service through the application context.
	 */
	protected Context context = null;
	
	private WifiAccessor(Context context) {
		this.context = context;
	}
	
	/**
	 * The constructor is private, so this factory is the only way in; the nested subclass
	 * overrides just the enterprise step, and everything else is shared.
	 */
	public static WifiAccessor newInstance(Context context) {
		WifiAccessor wa = null;
		if (Compability.isJellybeanMR2OrLater()) {
			wa = new WifiAccessorJB(context);	
		} else {
			wa = new WifiAccessor(context);
		}
		return wa;
	}
	
	/**
	 * Throws RevivalException on an empty SSID, when add or update returns -1, and when a delete
	 * finds no network or removeNetwork fails; checked exceptions are otherwise only printed
	 * inside the enterprise and proxy helpers.
	 */
	public void applyConfiguration(WifiSettings settings) throws RevivalException {

		WifiManager wifiMgr = (WifiManager)this.context.getApplicationContext().
				getSystemService(Context.WIFI_SERVICE);

		if (TextUtils.isEmpty(settings.ssid))
			throw new RevivalException("SSID must not be empty");
		
		String wifiPassword = null;
		boolean update = false;
		WifiConfiguration existingConfig;
		
		// WifiConfiguration takes ASCII keys wrapped in double quotes, so a password abc is stored
		// as "abc" including the quote characters.
		if (!TextUtils.isEmpty(settings.password))
			wifiPassword = "\"" + settings.password + "\"";

		//enable wifi and give it a moment to start
		if (!wifiMgr.isWifiEnabled()) {
			wifiMgr.setWifiEnabled(true); 
			// If the sleep is interrupted, the trace is printed and not rethrown, and the lookup
			// below proceeds anyway.
			try {	Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
		}
		
		// The finally block runs on success and after every throw below, so with leaveWifiOn false
		// Wi-Fi is switched off even after a failed add or delete.
		try {
			//look up an existing configuration for this SSID
			existingConfig = findConfigurationBySSID(wifiMgr, settings.ssid);
			
			if (settings.configType == WifiSettings.CONFIG_TYPE_ADD) {
				
				WifiConfiguration config;
				// Reusing the found object keeps its networkId, which is what lets updateNetwork
				// replace that entry instead of a second entry being added.
				if (existingConfig != null) {
					//update existing configuration
					update = true;
					config = existingConfig;
				} else {
					//create a new configuration
					config = new WifiConfiguration();
				}

				// Stored quoted, the same form that findConfigurationBySSID compares against.
				config.SSID = "\"" + settings.ssid + "\"";

				// Both key slots are cleared first, so switching a network between WEP and WPA
				// leaves no old key behind; without a password an existing config keeps its keys,
				// and for EAP or NONE both slots end up null.
				if (wifiPassword != null) {
					config.preSharedKey = null;
					config.wepKeys[0] = null;
				
					if (settings.securityType == WifiSettings.SECURITY_TYPE_WEP)
						config.wepKeys[0] = wifiPassword;
					else if (settings.securityType == WifiSettings.SECURITY_TYPE_WPA)
						config.preSharedKey = wifiPassword;
				}
				
				config.hiddenSSID = settings.hidden;
				config.status = WifiConfiguration.Status.DISABLED;

				// BitSet.set only adds bits, so on an update any protocol, cipher or
				// key-management bits already present stay set alongside these.
				config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				
				config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				
				// NONE and UNKNOWN security types set no key-management or auth-algorithm bits
				// here.
				if (settings.securityType == WifiSettings.SECURITY_TYPE_WEP) {
					config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
					config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
				} else if (settings.securityType == WifiSettings.SECURITY_TYPE_WPA) {
					config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
					config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				} else if (settings.securityType == WifiSettings.SECURITY_TYPE_EAP) {
					config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
					config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
					
					if (settings.eapType == WifiSettings.EAP_TYPE_LEAP)
						config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.LEAP);
					config.priority = 47;

					// Runs before proxy setup and before add or update, so the enterprise values
					// are part of the config handed to the manager.
					applyEnterpriseConfiguration(settings, config);
				}

				applyProxyConfiguration(settings, config);
				
				int nwid;

				if (update)
					nwid = wifiMgr.updateNetwork(config);
				else
					nwid = wifiMgr.addNetwork(config);

				// addNetwork and updateNetwork report failure as -1.
				if (nwid == -1)
					throw new RevivalException("Failed to add/modify wi-fi network");
				
				// The second argument is the platform's disableOthers flag; with the default
				// enableNetwork true, every other saved network is disabled.
				wifiMgr.enableNetwork(nwid, settings.enableNetwork);
			} else {
				//delete network
				if (existingConfig == null)
					throw new RevivalException(
							"Failed to delete wi-fi network: '" + settings.ssid + "' not found");
				// Any configType other than ADD, including UNKNOWN, reaches this delete path.
				if (!wifiMgr.removeNetwork(existingConfig.networkId))
					throw new RevivalException("Failed to delete wi-fi network");
			}

			// Persists the add, update or removal.
			wifiMgr.saveConfiguration();
		} finally {
			if (!settings.leaveWifiOn) wifiMgr.setWifiEnabled(false);
		}
	}
	
	/**
	 * Reflection path. It finds the EnterpriseField class and the named fields, then writes each
	 * value either through setValue on the field's holder object or by a plain Field.set. Any
	 * exception is printed and swallowed, so applyConfiguration still saves the network with
	 * whatever values were written before the failure.
	 */
	protected void applyEnterpriseConfiguration(
			WifiSettings settings, WifiConfiguration config) throws RevivalException {
		try {
			//
			//Determine some reflection API info
			//
			Class<?>[] internalClasses = WifiConfiguration.class.getClasses();
			Class<?> enterpriseFieldClass = null;
			boolean enterpriseFieldExists = false;
			
			// The nested class is looked up by its binary name; its presence decides how every
			// value below is written.
			for (Class<?> internalClass : internalClasses) {
				if (internalClass.getName().equals(INT_ENTERPRISEFIELD_NAME)) {
					enterpriseFieldExists = true;
					enterpriseFieldClass = internalClass;
					break;
				}
			}

			Field fldInt_Anonymous_Identity = null;
			Field fldInt_CA_Cert = null;
			Field fldInt_Client_Cert = null;
			Field fldInt_EAP = null;
			Field fldInt_Identity = null;
			Field fldInt_Password = null;
			Field fldInt_Phase2 = null;
			Field fldInt_Private_Key = null;
			
			// getFields returns only public fields, and a name that does not match leaves its
			// Field variable null.
			Field[] fields = WifiConfiguration.class.getFields();
			for (Field field : fields) {
				if (field.getName().equals(INT_ANONYMOUS_IDENTITY))
					fldInt_Anonymous_Identity = field;
				else if (field.getName().equals(INT_CA_CERT)) 
					fldInt_CA_Cert = field;
				else if (field.getName().equals(INT_CLIENT_CERT))
					fldInt_Client_Cert = field;
				else if (field.getName().equals(INT_EAP))
					fldInt_EAP= field;
				else if (field.getName().equals(INT_IDENTITY))
					fldInt_Identity= field;
				else if (field.getName().equals(INT_PASSWORD))
					fldInt_Password = field;
				else if (field.getName().equals(INT_PHASE2))
					fldInt_Phase2 = field;
				else if (field.getName().equals(INT_PRIVATE_KEY))
					fldInt_Private_Key = field;
			}
			
			Method setvalueMethod = null;
			
			if (enterpriseFieldExists) {
				Method[] methods = enterpriseFieldClass.getMethods();
				for (Method method : methods) {
					// Takes the first public method named setValue; each invoke below passes a
					// single String.
					if (!method.getName().trim().equals("setValue")) continue;
					setvalueMethod = method;
					break;
				}
			}
			
			//
			// Set the configuration values
			//
			String eapf = settings.getEAPTypeAsString();
			
			if (enterpriseFieldExists) {
				setvalueMethod.invoke(fldInt_EAP.get(config), eapf);
			} else {
				fldInt_EAP.set(config, eapf);
			}
			
			//This defines the inner authentication method (only applicable to a couple of eap types like PEAP and EAP-TTLS
			String ieapf = settings.AuthenticationTypeAsString();
			
			if (enterpriseFieldExists) {
				setvalueMethod.invoke(fldInt_Phase2.get(config), ieapf);
			} else {
				fldInt_Phase2.set(config, ieapf);
			}
			
			if (enterpriseFieldExists) {
				setvalueMethod.invoke(fldInt_Anonymous_Identity.get(config), settings.anonymousUsername);
			} else {
				fldInt_Anonymous_Identity.set(config, settings.anonymousUsername);
			}
			
			if (settings.caCertificateAlias != null && settings.caCertificateAlias.length() > 0) {
				String capf = "keystore://CACERT_" + settings.caCertificateAlias;
				if (enterpriseFieldExists) {
					setvalueMethod.invoke(fldInt_CA_Cert.get(config), capf);
				} else {
					fldInt_CA_Cert.set(config, capf);
				}
			}

			if (settings.clientCertificateAlias != null && settings.clientCertificateAlias.length() > 0) {
				String upf = "keystore://USRCERT_" + settings.clientCertificateAlias;
				if (enterpriseFieldExists) {
					setvalueMethod.invoke(fldInt_Client_Cert.get(config), upf);
				} else {
					fldInt_Client_Cert.set(config, upf);
				}

				String kpf = "keystore://USRPKEY_" + settings.clientCertificateAlias;
				if (enterpriseFieldExists) {
					setvalueMethod.invoke(fldInt_Private_Key.get(config), kpf);
				} else {
					fldInt_Private_Key.set(config, kpf);
				}
			}
			
			if (enterpriseFieldExists) {
				setvalueMethod.invoke(fldInt_Identity.get(config), settings.username);
			} else {
				fldInt_Identity.set(config, settings.username);
			}
			
			if (enterpriseFieldExists) {
				setvalueMethod.invoke(fldInt_Password.get(config), settings.password);
			} else {
				fldInt_Password.set(config, settings.password);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the hidden linkProperties object and sets an HTTP proxy on it through
	 * LinkProperties.setHttpProxy, then sets the proxySettings enum to STATIC or NONE. Nothing
	 * happens when linkProperties is null, and exceptions are printed and swallowed.
	 */
	protected void applyProxyConfiguration(
			WifiSettings settings, WifiConfiguration config) throws RevivalException {

		try {
			Object linkProperties = null;
			Class<?> prl = null;
			Class<?> pl = null;

			linkProperties = Reflection.getField(config, "linkProperties");
			
			if (linkProperties != null) {
				Method setHttpProxy = null;
				
				prl = Class.forName("android.net.ProxyProperties");

				Class<?>[] cls = new Class<?>[1];
				cls[0] = prl;

				pl = Class.forName("android.net.LinkProperties");

				setHttpProxy = pl.getDeclaredMethod("setHttpProxy", cls);
				setHttpProxy.setAccessible(true);
				
				Object[] params = new Object[1];
				String proxySettings = "NONE";
				
				
				// A static proxy needs both a non-empty host and a port above zero; otherwise
				// setHttpProxy receives null and the mode stays NONE.
				if (!TextUtils.isEmpty(settings.proxyHost) && settings.proxyPort > 0) {
					
					String bypass = null;
					
					if (settings.proxyBypass != null && settings.proxyBypass.size() > 0) {
						List<String> proxyByPass = settings.proxyBypass;
						bypass = "";
						// Joins the list with commas, so [a.local, b.local] becomes
						// a.local,b.local; a null or empty list passes a null bypass.
						for (int i = 0; i < proxyByPass.size(); i++) {
							if (i > 0)
								bypass += ",";
							bypass += proxyByPass.get(i);
						}
					}
					
					Class<?>[] paramTypes = new Class<?>[] {String.class, int.class, String.class};
					Constructor<?> ctor = prl.getConstructor(paramTypes);
					Object[] ctorParams = new Object[] {
							settings.proxyHost,
							settings.proxyPort,
							bypass};
					Object o = ctor.newInstance(ctorParams);
					
					params[0] = o;
					proxySettings = "STATIC";
				} else {
					params[0] = null;
				}
				
				// The proxy object is set on linkProperties before the enum, so both are in place
				// when applyConfiguration calls add or update.
				setHttpProxy.invoke(linkProperties, params);
				
				//set the proxySettings enum field of the WifiConfiguration.
				Reflection.setEnumField(config, proxySettings, "proxySettings");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//
	//Misc utilities
	//
	
	public static WifiConfiguration findConfigurationBySSID(WifiManager wifiMgr, String ssid) {
		if (!ssid.startsWith("\""))
			ssid = "\"" + ssid + "\"";

		List<WifiConfiguration> existingConfigs = wifiMgr.getConfiguredNetworks();
		if (existingConfigs != null) {
			for (int i = 0; i < existingConfigs.size(); i++) {
				WifiConfiguration config = existingConfigs.get(i);
				if (TextUtils.isEmpty(config.SSID))
					continue;
				if (config.SSID.equalsIgnoreCase(ssid))
					return config;
			}
		}
		return null;
	}
	
	/**
	 * Constructed only when the Jelly Bean MR2 check passes, which is why the lint warning for the
	 * newer WifiEnterpriseConfig API is suppressed.
	 */
	@SuppressLint("NewApi")
	private static class WifiAccessorJB extends WifiAccessor {
		protected WifiAccessorJB(Context context) {
			super(context);
		}
		
		@Override
		protected void applyEnterpriseConfiguration(
				WifiSettings settings, WifiConfiguration config) throws RevivalException {
			WifiEnterpriseConfig wec = new WifiEnterpriseConfig();
			try {
				// EAP codes without a case (NONE, UNKNOWN, LEAP, SIM, AKA, FAST) leave Eap.NONE;
				// likewise, unmatched auth codes leave Phase2.NONE.
				int eapMethod = WifiEnterpriseConfig.Eap.NONE;
				switch (settings.eapType) {
					case WifiSettings.EAP_TYPE_PEAP:
						eapMethod = WifiEnterpriseConfig.Eap.PEAP; break;
					case WifiSettings.EAP_TYPE_PWD:
						eapMethod = WifiEnterpriseConfig.Eap.PWD; break;
					case WifiSettings.EAP_TYPE_TLS:
						eapMethod = WifiEnterpriseConfig.Eap.TLS; break;
					case WifiSettings.EAP_TYPE_TTLS:
						eapMethod = WifiEnterpriseConfig.Eap.TTLS; break;
				}
				
				int phase2Auth = WifiEnterpriseConfig.Phase2.NONE;
				switch (settings.authType) {
					case WifiSettings.AUTH_TYPE_PAP:
						phase2Auth = WifiEnterpriseConfig.Phase2.PAP; break;
					case WifiSettings.AUTH_TYPE_MSCHAP:
						phase2Auth = WifiEnterpriseConfig.Phase2.MSCHAP; break;
					case WifiSettings.AUTH_TYPE_MSCHAPV2:
						phase2Auth = WifiEnterpriseConfig.Phase2.MSCHAPV2; break;
					case WifiSettings.AUTH_TYPE_GTC:
						phase2Auth = WifiEnterpriseConfig.Phase2.GTC; break;
				}
				
				wec.setEapMethod(eapMethod);
				
				wec.setPhase2Method(phase2Auth);
				wec.setAnonymousIdentity(settings.anonymousUsername);
				wec.setIdentity(settings.username);
				wec.setPassword(settings.password);

				// This path reads certificate bytes; the alias fields in settings are not used
				// here.
				if (settings.caCertificateData != null && settings.caCertificateData.length > 0) {
					CertificateFactory cf	= CertificateFactory.getInstance("X.509");
					X509Certificate caCert	= (X509Certificate)
						cf.generateCertificate(new ByteArrayInputStream(settings.caCertificateData));
					wec.setCaCertificate(caCert);
				}
				
				if (settings.clientCertificateData != null && settings.clientCertificateData.length > 0) {
					KeyStore keystore		= KeyStore.getInstance("PKCS12");
					// clientCertificatePassword must be non-null whenever clientCertificateData is
					// set, since toCharArray is called on it.
					keystore.load(
							new ByteArrayInputStream(settings.clientCertificateData),
							settings.clientCertificatePassword.toCharArray());

					//use the first alias in the container
					String alias = null;
					for (Enumeration<String> aliases = keystore.aliases();
							aliases.hasMoreElements();) { alias = aliases.nextElement(); break; }
					if (alias == null)
						throw new Exception(
								"No certificates or aliases found in pkcs12 container");

					X509Certificate clientCert = 
							(X509Certificate)keystore.getCertificate(alias);
					// A missing certificate or key under the first alias is skipped without error,
					// leaving no client key entry.
					if (clientCert != null) {
						PrivateKey pkey = (PrivateKey)keystore.getKey(
								alias, settings.clientCertificatePassword.toCharArray());
						if (pkey != null) {
							wec.setClientKeyEntry(pkey, clientCert);
						}
					}
				}
			} catch (Exception e) {
				// Unlike the base class, a failure here is rethrown, so applyConfiguration stops
				// before add or update; its finally block still runs.
				throw new RevivalException(e);
			}
			// Assigned only after every step succeeds; on an exception the config keeps its
			// previous enterprise settings.
			config.enterpriseConfig = wec;
		}
	}
	
}
