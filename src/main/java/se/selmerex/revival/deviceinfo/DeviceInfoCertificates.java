/*
 * Lists the installed certificates from the platform key store as child nodes, rebuilding them on
 * every render. The store is AndroidCAStore on Ice Cream Sandwich or later and the default key
 * store type otherwise. Each alias becomes a "certificate" compound node with name, issuer,
 * subject, expiry and attribute leaves, plus base64-encoded certificate data for aliases with the
 * "user:" prefix. Any exception ends the listing early but render still returns true, keeping the
 * nodes already appended.
 */
package se.selmerex.revival.deviceinfo;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import se.selmerex.revival.Compability;
import se.selmerex.util.Util;

public class DeviceInfoCertificates extends DeviceInfoNode
{

	public static final int CERT_ATTRIBUTE_NONE							= 0x00000000;
	public static final int CERT_ATTRIBUTE_IDENTITY						= 0x00000001;


	public DeviceInfoCertificates()
	{
		super(getNodeName(), DIN_FLAG_RENDERABLE);
	}


	public static String getNodeName()
	{
		return "certificates";
	}


	@Override
	public boolean render()
	{
		// Old children are dropped first so that repeated renders do not pile up duplicate
		// certificate nodes.
		dropChildren();

		try
		{
			String storeName = null;
			if (Compability.isIceCreamSandwichOrLater())
				storeName = "AndroidCAStore";
			else
				storeName = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(storeName);
			// The store is loaded with no input stream and no password.
			keyStore.load(null, null);
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements())
			{
				String alias = aliases.nextElement();
				X509Certificate cert = (X509Certificate)keyStore.getCertificate(alias);
				byte[] data = null;
				// The prefix is stripped by its length, 5 characters for "user:" and 7 for
				// "system:"; aliases with neither prefix are kept as they are.
				boolean userCert = alias.startsWith("user:");
				if (userCert)
					alias = alias.substring(5);
				else if (alias.startsWith("system:"))
					alias = alias.substring(7);
				DeviceInfoNode certNode = appendChild(new CompoundNode("certificate"));
				DeviceInfoLeaf child = new DeviceInfoLeaf("name");
				child.setValue(alias);
				certNode.appendChild(child);
				child = new DeviceInfoLeaf("issuer");
				child.setValue(cert.getIssuerDN().getName());
				certNode.appendChild(child);
				child = new DeviceInfoLeaf("subject");
				child.setValue(cert.getSubjectDN().getName());
				certNode.appendChild(child);
				child = new DeviceInfoLeaf("expires");
				// The expiry is passed in milliseconds since the epoch to
				// Util.unixTimeToWindowsFileTime, and its result becomes the leaf value.
				child.setValue(Util.unixTimeToWindowsFileTime(cert.getNotAfter().getTime()));
				certNode.appendChild(child);
				child = new DeviceInfoLeaf("attributes");
				// This method always writes CERT_ATTRIBUTE_NONE and never sets
				// CERT_ATTRIBUTE_IDENTITY.
				child.setValue(CERT_ATTRIBUTE_NONE);
				certNode.appendChild(child);
				if (userCert)
				{
					// Only certificates whose alias had the "user:" prefix get a data leaf with
					// their encoded form in base64.
					data = cert.getEncoded();
					if (data != null)
					{
						String base64 = Util.encodeBase64(data);
						child = new DeviceInfoLeaf("data");
						child.setValue(base64);
						certNode.appendChild(child);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return true;
	}

}
