/*
 * Keeps an ordered chain of Policy objects built from an XML policy document, enforces them in
 * order and tracks whether the device complies. A policy message payload, given as a string or a
 * DOM element, is merged by policy name into the stored document. The merged document is turned
 * into a lowercased name-to-value map, which each policy class's accept uses to add its policies
 * after a default DeviceAdminPolicy; the XML is then saved to private storage and the chain
 * replaced and enforced. The constructor must run before getInstance is used, and initialize must
 * run before callbacks arrive; uninitialize undoes initialize. Alarms and notifications for a
 * policy are broadcast PendingIntents aimed at PolicyCallbackReceiver and keyed by the policy's
 * unique id, and each change in compliance suspends or unsuspends launchable apps.
 */
package se.selmerex.revival.plugin.policyenforcement;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import se.selmerex.revival.Compability;
import se.selmerex.revival.IRevivalMessage;
import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.RevivalException;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.core.RevivalService;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.revival.plugin.policyenforcement.policies.ApplicationPolicy;
import se.selmerex.revival.plugin.policyenforcement.policies.DeviceAdminPolicy;
import se.selmerex.revival.plugin.policyenforcement.policies.FirewallPolicy;
import se.selmerex.revival.plugin.policyenforcement.policies.PassCodePolicy;
import se.selmerex.revival.plugin.policyenforcement.policies.PassCodeWorkProfilePolicy;
import se.selmerex.revival.plugin.policyenforcement.policies.PermissionsPolicy;
import se.selmerex.revival.plugin.policyenforcement.policies.RestrictionPolicy;
import se.selmerex.revival.plugin.policyenforcement.policies.StorageEncryptionPolicy;
import se.selmerex.revival.plugin.policyenforcement.policies.WebContentPolicy;
import se.selmerex.revival.pkg.PackageReceiver;
import se.selmerex.util.Util;
import se.selmerex.util.Xml;

public class PolicyManager implements IPolicyManager, OnPolicyCallbackListener
{
	/**
	 * Name of the file in the app's private storage that holds the last merged policy XML; it is
	 * read at startup and merged with each new payload.
	 */
	public static final String REVIVAL_POLICIES_FILENAME = "revival.policy.xml";
	/**
	 * Used as the MIME type of callback intents, which tells an alarm callback apart from a
	 * notification callback.
	 */
	public static final String POLICY_TYPE_ALARM = "policy.callback.type.alarm";
	public static final String POLICY_TYPE_ALERT = "policy.callback.type.alert";
	public static final String POLICY_TYPE_NOTIFICATION = "policy.callback.type.notification";
	/**
	 * Intent extra keys that carry the policy's unique id, the creation time in milliseconds and
	 * the notify code.
	 */
	public static final String POLICY_CALLBACK_ID = "policy.callback.id";
	public static final String POLICY_CALLBACK_TIMESTAMP = "policy.callback.timestamp";
	public static final String POLICY_CALLBACK_NOTIFYCODE = "policy.callback.notifycode";
	
	/**
	 * Set by the constructor, so getInstance returns the most recently constructed manager, or
	 * null before any exists.
	 */
	private static PolicyManager instance = null;
	// Apps named by a permissions package before they were installed
	public static final List<String> permissionRequiredPackages = new ArrayList<String>();
	
	public static PolicyManager getInstance()
	{
		return instance;
	}
	
	//Removes an SDM related file from the app's private storage
	public static void removeSdmRelatedFiles(String fileName)
	{
		// Checks that the file exists before deleting it so that the log records only an actual
		// removal; any exception, including one from having no instance yet, is logged at level 5
		// instead of being thrown.
		Engine engine=Engine.getInstance();
		
		try {
			File file = PolicyManager.getInstance().getContext().getFileStreamPath(fileName);
		
		   if (file.exists()) 
		   {
			   PolicyManager.getInstance().getContext().deleteFile(fileName);
			   engine.writeToRevivalLog(5,fileName+ " successfully removed","PolicyManager");
		   }
		         
		} catch(Exception e)
		{
			engine.writeToRevivalLog(5,e.getMessage(),"PloicyManager");
		}
	}
	
	private PolicyEnforcementPlugin plugin = null;
	private PolicyCallbackHandler handler = null;
	/**
	 * Order here is enforcement order: DeviceAdminPolicy first, then policies in the order the
	 * accept calls add them. Most accesses lock on this list as well as on the manager.
	 */
	private final ArrayList<Policy> policyChain;
	/**
	 * Registered in initialize and unregistered in uninitialize, so those two calls must come in
	 * pairs.
	 */
	private final PackageReceiver packageReceiver = new PackageReceiver();
	
	/**
	 * Does no I/O and starts nothing; initialize must be called afterwards.
	 */
	public PolicyManager(PolicyEnforcementPlugin plugin)
	{
		this.plugin = plugin;
		policyChain = new ArrayList<Policy>();
		instance = this;
	}
	
	public PolicyEnforcementPlugin getPlugin() {
		return plugin;
	}

	public void initialize() throws RevivalException
	{
		// The handler must exist before any callback is handled, because handlePolicyCallback
		// passes every callback straight to it.
		handler = new PolicyCallbackHandler(this);
		handler.start();
		// From O on, a manifest receiver no longer gets PACKAGE_ADDED
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addDataScheme("package");
		getContext().registerReceiver(packageReceiver, filter);
		// The stored chain is only installed here, not enforced; enforcement happens later through
		// enforce.
		Policy[] policies = loadPolicyChain();
		if (policies != null) {
			applyPolicyChain(policies);
		}
	}
	
	private void applyPolicyChain(Policy[] policies)
	{
		synchronized(policyChain) {
			// Dropping the whole old chain first keeps replaced policies from staying in effect;
			// drop also lifts app suspension.
			drop();
			policyChain.clear();
			for(Policy policy : policies) {
				addPolicy(policy);
			}
		}
	}
	
	/**
	 * Replaces any policy whose name matches case-insensitively: the old one is dropped and
	 * removed, and the new one is appended, so a replaced policy moves to the end of the chain.
	 */
	public synchronized void addPolicy(Policy policy) 
	{
		synchronized(policyChain) {
			removePolicy(policy);
			policyChain.add(policy);
		}
	}

	/**
	 * Returns true only when a policy with the same name, ignoring case, was found, dropped and
	 * removed.
	 */
	public synchronized boolean removePolicy(Policy policy) 
	{
		Policy p = findPolicyByName(policy.getName());
		if (p != null) {
			p.drop();
			synchronized(policyChain) {
				policyChain.remove(p);
			}
		}
		return p != null;
	}

	/**
	 * While false, enforce does nothing and isCompliant always reports true.
	 */
	private boolean revivalRegistered = false;
	public void setRevivalRegistered(boolean v) {
		revivalRegistered = v;
	}
	
	public synchronized void uninitialize()
	{
		// Policies are dropped before the handler stops and the receiver is unregistered, undoing
		// initialize in reverse.
		drop();
		synchronized(policyChain) {
			policyChain.clear();
		}
		handler.stop();
		getContext().unregisterReceiver(packageReceiver);
	}
	
	/**
	 * Linear, case-insensitive search; returns the first match or null.
	 */
	public synchronized Policy findPolicyByName(String policyName) 
	{
		Policy policy = null;
		synchronized(policyChain) {
			for(Policy p : policyChain) {
				if (p.getName().equalsIgnoreCase(policyName)) {
					policy = p;
					break;
				}
			}
		}
		return policy;
	}

	public void applyPolicyChainFromMessage(IRevivalMessage message) throws RevivalException
	{
		Element devicePolicyElement = null;
		Object payloadObject = message.getPayload();
		if (payloadObject != null) {
			// Format 0 means an XML string and 3 a DOM element; any other format or mismatched
			// payload type leaves the element null.
			if (message.getPayloadFormat() == 0 && payloadObject instanceof String) {
				devicePolicyElement = Xml.elementFromMessagePayload(message);
			}
			else if (message.getPayloadFormat() == 3 && payloadObject instanceof Element) {
				devicePolicyElement = (Element) payloadObject;
			}
		}
		
		// With a null payload element the stored document is reused, so the stored chain is
		// reapplied; with neither, xmlStr stays null and the call fails.
		Element mergedPoliciesElement = mergePolicies(devicePolicyElement);
		
		String xmlStr = null;
		if (mergedPoliciesElement != null) {
			xmlStr = Xml.elementToString(mergedPoliciesElement);
		}
			
		if (xmlStr == null)
			throw new RevivalException("Message payload invalid");
		
		// The chain is parsed from the string before saving, so a payload that fails to load is
		// never written to storage.
		Policy[] policies = loadPolicyChain(xmlStr);
		if (policies == null)
			throw new RevivalException("Failed to load policy");
		// Saved before applying so that a restart loads the same chain that is now in force.
		savePolicyChain(xmlStr);
		applyPolicyChain(policies);
		enforce();
	}		
	
	/**
	 * Sets runtime permission grant states for one installed app. If the named package is not
	 * installed, the method returns without error and changes nothing.
	 */
	public void applyPermissionsGrantStateFromMessage(IRevivalMessage message) throws RevivalException
	{
		ArrayList<String> permissions = new ArrayList<String>();
		ArrayList<Integer> states = new ArrayList<Integer>();
		
		Element devicePolicyElement = null;
		Object payloadObject = message.getPayload();
		if (payloadObject != null) {
			if (message.getPayloadFormat() == 0 && payloadObject instanceof String) {
				devicePolicyElement = Xml.elementFromMessagePayload(message);
			}
			else if (message.getPayloadFormat() == 3 && payloadObject instanceof Element) {
				devicePolicyElement = (Element) payloadObject;
			}
		}
		
		Node firstNode = (devicePolicyElement == null ? null : devicePolicyElement.getFirstChild());
		while (firstNode != null && firstNode.getNodeType() != Node.ELEMENT_NODE) firstNode = firstNode.getNextSibling();
		if(firstNode == null) throw new RevivalException("No valid root node found");
		
		Element pluginElem = (Element) firstNode;
		
		if(!pluginElem.getNodeName().equalsIgnoreCase("permissionsgrantstate")) throw new RevivalException("Unexpected root node found ('"+pluginElem.getNodeName()+"')");
		
		String packageName = Xml.stringFromChildElement("packagename", pluginElem, null);
		if(TextUtils.isEmpty(packageName)) throw new RevivalException("Mandatory package name not found in payload");

		if(Util.isPackageInstalled(getContext(), packageName))
		{
			if(packageName.equals(getContext().getPackageName())) throw new RevivalException("Modifying permissions grant state for app Snow is not allowed");
			
			// getElementsByTagName searches all descendants, not only direct children.
			NodeList permissionNodeList = pluginElem.getElementsByTagName("permission");
			Node permissionNode = null;
			Element permissionElem = null;
			for(int i=0; i < permissionNodeList.getLength(); i++)
			{
				permissionNode = permissionNodeList.item(i);
				if(permissionNode.getNodeType() == Node.ELEMENT_NODE)
				{
					permissionElem = (Element) permissionNode;
					
					String permission = Xml.stringFromChildElement("name", permissionElem);
					
					// A permission without a name gets no state entry either, which keeps the
					// permission and state lists the same length and index-aligned.
					if(TextUtils.isEmpty(permission)) continue;
					
					permissions.add(permission);
					
					String grantState = Xml.stringFromChildElement("grantstate", permissionElem);
					
					if(!TextUtils.isEmpty(grantState))
					{
						// The match is case-sensitive: "granted" gives GRANTED, "denied" gives
						// DENIED, while "Granted", any other text or a missing state gives
						// DEFAULT.
						switch (grantState) {
							case "granted": {
								states.add(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
								break;
							}
							case "denied": {
								states.add(DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED);
								break;
							}
							default: {
								states.add(DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT);
								break;
							}
						}
					}
					else
					{
						states.add(DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT);
					}
				}
			}
			
			// Unboxes the states into the int array that setPermissionsGrantState takes, in the
			// same order as the permissions.
			int i = 0;
			int[] states_arr = new int[states.size()];
			for(Integer item : states)
			{
				states_arr[i++] = item;
			}
			
			boolean result = PermissionsPolicy.setPermissionsGrantState(getContext(), packageName, permissions.toArray(new String[permissions.size()]), states_arr);
			
			if(!result) throw new RevivalException("Failed to apply permissions grant state to app '"+packageName+"' for an unknown reason");
		} 
	}
	
	/**
	 * Returns the stored document with incoming values laid over it by name; if either side is
	 * null, the non-null one is returned, preferring the incoming one. For example, stored a=1,
	 * b=2 merged with incoming b=3, c=4 gives a=1, b=3, c=4. On an exception it logs and returns
	 * the incoming element.
	 */
	private Element mergePolicies(Element srcDoc)
	{
		Element retVal = null;
		Element dstDoc = readPoliciesFromStorage();
		retVal = srcDoc != null ? srcDoc : dstDoc;
		NodeList srcNodes, dstNodes;
		if (dstDoc == null || srcDoc == null)
			return retVal;
		try {
			Document doc = dstDoc.getOwnerDocument();
			srcNodes = srcDoc.getElementsByTagName("policy");
			// The NodeList is live, so a policy appended to dstDoc below is seen by later
			// searches; a name repeated in the payload therefore updates that entry instead of
			// adding a second one.
			dstNodes = dstDoc.getElementsByTagName("policy");
			for(int i = 0; i < srcNodes.getLength(); i++) {
				Node node = srcNodes.item(i);
				if (node.getNodeType()==Node.ELEMENT_NODE) {
					Element sElem = (Element) node;
					String sName = Xml.stringFromChildElement("name", sElem);
					String sValue = Xml.stringFromChildElement("value", sElem);
					// A policy without a value element is merged as an empty value.
					if (sValue == null) sValue = "";
					if (sName != null) {
						Element dElem = null;
						boolean found = false;
						for(int j = 0; j < dstNodes.getLength(); j++) {
							node = dstNodes.item(j);
							if (node.getNodeType()==Node.ELEMENT_NODE) {
								dElem = (Element) node;
								String dName = Xml.stringFromChildElement("name", dElem);
								// Names are compared case-sensitively here, although the map built
								// later lowercases them.
								if (sName.equals(dName)) {
									found = true;
									break;
								}
							}
						}
						
						if (!found) {
							dElem = doc.createElement("policy");
							Element child;
							child = (Element) dElem.appendChild(doc.createElement("name"));
							child.appendChild(doc.createTextNode(sName));
							child = (Element) dElem.appendChild(doc.createElement("value"));
							child.appendChild(doc.createTextNode(sValue));
							dstDoc.appendChild(dElem);
						}
						else if (dElem != null) {
							// Only the first child of the value element is replaced; a matched
							// policy with no value element is left unchanged.
							dElem = Xml.findFirstElementByName("value", dElem, false);
							if (dElem != null) {
								Text textValue = doc.createTextNode(sValue);
								Node oldText = dElem.getFirstChild();
								if (oldText != null)
									dElem.replaceChild(textValue, oldText);
								else
									dElem.appendChild(textValue);
							}
						}
					}
				}
			}
			retVal = dstDoc;
		} 
		catch(Exception e) {
			Log.e("mergePolicies", e.getMessage(), e);
		}
		return retVal;
	}
	
	/**
	 * The device is non-compliant as soon as one active policy is not enforced; when not
	 * registered it is always compliant.
	 */
	public synchronized boolean isCompliant() 
	{
		boolean bRes = true;
		if (isRevivalRegistered()) {
			synchronized(policyChain) {
				for(Policy policy : policyChain) {
					if (policy.isActive() && !policy.isEnforced()) {
						bRes = false;
						break;
					}
				}
			}
		}
		return bRes;
	}

	public synchronized void enforce() 
	{
		enforce(policyChain.iterator());
	}
	
	/**
	 * Enforces each valid policy from the iterator's position to the end of the live chain. When a
	 * critical policy fails, every later policy is dropped instead of enforced. Compliance is
	 * sampled before and after, and suspension is toggled only when it changed.
	 */
	private synchronized void enforce(Iterator<Policy> iterator)
	{
		if (isRevivalRegistered()) {
			Policy policy;
			boolean wasCompliant = isCompliant();
			boolean bRes;
			while(iterator.hasNext()) {
				policy = iterator.next();
				if (policy.isValid()) {
					bRes = policy.enforce();
					if (!bRes && policy.isCritical()) {
						while(iterator.hasNext()) {
							policy = iterator.next();
							policy.drop();
						}
					}
				}
			}
		
			boolean isCompliant = isCompliant();
			if (isCompliant != wasCompliant) {
				onComplianceChanged(isCompliant);
			}
		}
	}
		
	private void onComplianceChanged(boolean isCompliant)
	{
		// Launchable apps are suspended while non-compliant and released when compliance returns.
		setLaunchableAppsSuspended(!isCompliant);
	}
	
	/**
	 * Returns at once; a new thread sleeps for the delay and then runs a full enforce. An
	 * interrupted sleep is only logged, and enforcement still runs.
	 */
	public synchronized void enforce(final int delayMilliSeconds)
	{
		Thread delayThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(delayMilliSeconds);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				PolicyManager.this.enforce();
			}
			
		});
		
		delayThread.start();
	}
	
	public synchronized void drop()
	{
		synchronized(policyChain) {
			for(Policy policy : policyChain) {
				policy.drop();
			}
		}
		// With every policy dropped the device counts as compliant, so suspension is lifted.
		onComplianceChanged(true);
	}

	public synchronized void handlePolicyCallback(String policyName, int notifyCode, int result, long duration)
	{
		// Callbacks for a name that is not in the chain are ignored.
		Policy policy = findPolicyByName(policyName);
		if (policy != null) {
			handlePolicyCallback(policy, notifyCode, result, duration);
		}
	}
	
	public synchronized void handlePolicyCallback(Policy policy, int notifyCode, int result, long duration)
	{
		// Passes the call to the handler created in initialize, so this needs initialize to have
		// run.
		handler.handleCallback(policy, notifyCode, result, duration);
	}
	
	@Override
	public synchronized void onPolicyCallback(Policy policy, int notifyCode, int result, long duration)
	{
		if (policy != null) {
			// Forwards the callback to the policy itself; a null policy is ignored.
			policy.onCallback(notifyCode, result, duration);
		}
	}

	//
	// IPolicyManager implementation
	//
	
	@Override
	public Context getContext() 
	{
		return plugin.getPluginHost().getContext();
	}
	
	@Override
	public boolean isRevivalRegistered() 
	{
		return revivalRegistered;
	}

	@Override
	public synchronized boolean dropOtherPolicies(Policy currentPolicy) 
	{
		boolean bRes = false;
		// Acts only when the current policy is critical and not enforced; it then drops every
		// other policy not already dropped and returns true.
		if (!currentPolicy.isEnforced() && currentPolicy.isCritical()) {
			synchronized(policyChain) {
				for(Policy policy : policyChain) {
					if (policy != currentPolicy) {
						if (!policy.isDropped()) {
							policy.drop();
						}
					}
				}
				bRes = true;
			}
		}
		return bRes;
	}

	@Override
	public synchronized void enforcePolicy(Policy candidate)
	{
		// Enforce foremost policy first (the current candidate)
		int idxFound = -1;
		// Matches with equals; if the candidate is not in the chain, nothing is enforced.
		for(int i = 0; i < policyChain.size(); i++) {
			if (policyChain.get(i).equals(candidate)) {
				idxFound = i;
				break;
			}
		}
		
		if (idxFound != -1) {
			Iterator<Policy> iterator = policyChain.iterator();
			// Advances the iterator idxFound times so that its next element is the candidate. For
			// example, with the candidate at index 2, two next calls leave it at the candidate,
			// and enforcement covers the candidate and all policies after it.
			while(idxFound > 0) {
				iterator.next();
				idxFound--;
			}
			enforce(iterator);
		}
	}

	@Override
	public void onPolicyEnforced(Policy policy)
	{
		// Now enforce next policy
		Iterator<Policy> iterator = policyChain.iterator();
		while(iterator.hasNext() && !iterator.next().equals(policy));
		if (iterator.hasNext()) {
			enforce(iterator);		
		}
	}
	
	@Override
	public void cancelNotification(Policy policy) 
	{
		notifyUserForPolicy(policy, 0, false);
	}
	
	@Override
	public void notifyUserForPolicy(Policy policy, int notifyCode)
	{
		notifyUserForPolicy(policy, notifyCode, true);
	}
	
	@Override
	public boolean registerCallback(Policy policy, int notifyCode, int timeout)
	{
		boolean bRes = true;
		
		try {
			AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
			PendingIntent pendingIntent = getPendingIntentForCallback(policy, POLICY_TYPE_ALARM, notifyCode);
			// Sets a one-shot alarm timeout milliseconds from now on the RTC clock, which does not
			// wake the device. Because the PendingIntent matches earlier ones for the same policy,
			// a new registration replaces the previous alarm. Any exception makes this return
			// false.
			alarmManager.set(AlarmManager.RTC, System.currentTimeMillis()+timeout, pendingIntent);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			bRes = false;
		}
		return bRes;
	}
	
	@Override
	public void unregisterCallback(Policy policy)
	{
		try {
			AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
			// Builds a PendingIntent with the same action, type and request code as
			// registerCallback; extras play no part in matching, so the registered alarm is
			// cancelled.
			alarmManager.cancel(getPendingIntentForCallback(policy, POLICY_TYPE_ALARM));
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	private void notifyUserForPolicy(Policy policy, int notifyCode, boolean set)
	{
		try {
			NotificationManager notifyManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			if (set) {
				PendingIntent pendingIntent = getPendingIntentForCallback(policy, POLICY_TYPE_NOTIFICATION, notifyCode);
				// From Oreo on a notification without a channel is not shown
				NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), RevivalService.createNotificationChannel(getContext())).			
	                    setSmallIcon(ResourceLocator.drawable.get(getContext(), "ic_notification")).
	                    setContentTitle(policy.getTitle()).
	                    setContentText(policy.getNotificationText()).
	                    setTicker(policy.getTickerText()).
	                    setContentIntent(pendingIntent).
	                    setAutoCancel(true).
	                    setWhen(System.currentTimeMillis());
				Notification notification = builder.build();
				// FLAG_NO_CLEAR keeps the notification through a clear-all, while auto-cancel
				// still removes it when the user taps it.
				notification.flags |= Notification.FLAG_NO_CLEAR;				
				notifyManager.notify(policy.getUniqueId(), notification);
			}
			else {
				notifyManager.cancel(policy.getUniqueId());
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	private PendingIntent getPendingIntentForCallback(Policy policy, String type)
	{
		// Uses notify code 0; this overload is for building a matching intent to cancel, where the
		// extras do not matter.
		return getPendingIntentForCallback(policy, type, 0);
	}
	
	private Intent getIntentForCallback(Policy policy, String type, int notifyCode)
	{
		Intent intent = new Intent(getContext(), PolicyCallbackReceiver.class);
		// The action carries the policy name so the receiver can look the policy up by name; the
		// type carries the callback kind.
		intent.setAction(policy.getName());
		intent.setType(type);
		intent.putExtra(POLICY_CALLBACK_ID, policy.getUniqueId());
		intent.putExtra(POLICY_CALLBACK_TIMESTAMP, System.currentTimeMillis());
		intent.putExtra(POLICY_CALLBACK_NOTIFYCODE, notifyCode);
		return intent;
	}
	
	private PendingIntent getPendingIntentForCallback(Policy policy, String type, int notifyCode)
	{
		Intent intent = getIntentForCallback(policy, type, notifyCode);
		// The policy's unique id is the request code; FLAG_UPDATE_CURRENT keeps one PendingIntent
		// per policy and type and refreshes its extras, such as the timestamp and notify code.
		return PendingIntent.getBroadcast(getContext(), policy.getUniqueId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	//
	// Policy chain loader
	//
	
	private Policy[] loadPolicyChain() throws RevivalException
	{
		return loadPolicyChain(null);
	}
	
	/**
	 * A null xml reads the stored file instead; with no stored file, the chain is only the default
	 * DeviceAdminPolicy. Since that policy is added first, a non-empty array is returned unless an
	 * exception, wrapped in RevivalException, is thrown.
	 */
	private Policy[] loadPolicyChain(String xml) throws RevivalException
	{
		Policy[] retVal = null;
		ArrayList<Policy> acceptedPolicies = new ArrayList<Policy>();
		
		// Add default policies
		acceptedPolicies.add(new DeviceAdminPolicy(PolicyManager.this));
		
		try {
			Element policyChainElement = null;
			if (xml == null) {
				policyChainElement = readPoliciesFromStorage();
			}
			else {
				policyChainElement = Xml.stringToElement(xml);
			}
			
			if (policyChainElement != null) {
				HashMap<String, String> availablePolicies = getAvailablePolicies(policyChainElement);
				ApplicationPolicy.accept(this, availablePolicies, acceptedPolicies);
				WebContentPolicy.accept(this, availablePolicies, acceptedPolicies);
				FirewallPolicy.accept(this, availablePolicies, acceptedPolicies);
				RestrictionPolicy.accept(this, availablePolicies, acceptedPolicies);
				PassCodePolicy.accept(this, availablePolicies, acceptedPolicies);
				PassCodeWorkProfilePolicy.accept(this, availablePolicies, acceptedPolicies);
				StorageEncryptionPolicy.accept(this, availablePolicies, acceptedPolicies);
			}				
		} 
		catch (Exception e) 
		{
			throw new RevivalException(e);
		}

		if (acceptedPolicies.size() > 0) {
			retVal = new Policy[acceptedPolicies.size()];
			acceptedPolicies.toArray(retVal);
		}
		return retVal;
	}
	
	private void savePolicyChain(String xml) throws RevivalException
	{
		try {
			// Copies the UTF-8 bytes in 8192-byte chunks; MODE_PRIVATE overwrites any earlier
			// file.
			byte[] buffer = new byte[8192];
			InputStream in = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			FileOutputStream out =  getContext().openFileOutput(REVIVAL_POLICIES_FILENAME,Context.MODE_PRIVATE);
			int nbRead;
			while((nbRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, nbRead);
			}
			out.close();
			in.close();
		} 
		catch (Exception e) 
		{
			throw new RevivalException(e);
		}
	}
	
	/**
	 * Returns the stored document's root element, or null when the file does not exist yet.
	 */
	private Element readPoliciesFromStorage()
	{
		Element retVal = null;
		try {
			InputStream istream = getContext().openFileInput(REVIVAL_POLICIES_FILENAME);
			Document doc = Xml.domDocumentFromInputStream(istream);
			if (doc != null) {
				retVal = doc.getDocumentElement();
			}
		}
		catch (FileNotFoundException e) {
		}
		return retVal;
	}
	
	/**
	 * Keys and values are lowercased, and a repeated name keeps its last value; for example, name
	 * "PassCode" with value "True" becomes "passcode" mapped to "true". Errors are printed and the
	 * entries parsed so far are returned.
	 */
	private HashMap<String, String> getAvailablePolicies(Element policyElement)
	{
		HashMap<String, String> retVal = new HashMap<String, String>();
		try {
			NodeList nodes = policyElement.getElementsByTagName("policy");
			Node node;
			int count = nodes.getLength();
			for(int i = 0; i < count; i++) {
				node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element policy = (Element) node;
					String name = Xml.stringFromChildElement("name", policy);
					String value = Xml.stringFromChildElement("value", policy);
					if (value == null) value = "";
					if (name != null) {
						name = name.toLowerCase();
						value = value.toLowerCase();
						retVal.put(name, value);
					}
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return retVal;
	}
	
	private void setLaunchableAppsSuspended(boolean suspended)
	{
		// Works only on Nougat or later and only when the app is profile owner or device owner.
		if (Compability.isNougatOrLater()) {
			Context context = getContext();
			DeviceAdmin deviceAdmin = DeviceAdminCreator.newInstance(context);
			
			if (deviceAdmin.isRevivalProfileOwner() || deviceAdmin.isRevivalDeviceOwner()) {
				try {
					ArrayList<String> pkgs = new ArrayList<String>();
					Intent intent = new Intent(Intent.ACTION_MAIN, null);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					PackageManager pm = context.getPackageManager();
					// Collects the package of every launcher activity except this app and the
					// system settings app; a package with several launcher activities appears more
					// than once.
					List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, 0);
					for(int i = 0; i < resInfos.size(); i++) {
						ResolveInfo resolveInfo = resInfos.get(i);
						String pkgName = resolveInfo.activityInfo.packageName;
						if (TextUtils.isEmpty(pkgName)) continue;
						if (pkgName.equals(context.getPackageName())) continue;
						if (pkgName.equals("com.android.settings")) continue;
						pkgs.add(pkgName);
					}
					
					if (pkgs.size() > 0) {
						String[] pkgArr = pkgs.toArray(new String[pkgs.size()]);
						deviceAdmin.setPackagesSuspended(pkgArr, suspended);
					}
				} 
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
