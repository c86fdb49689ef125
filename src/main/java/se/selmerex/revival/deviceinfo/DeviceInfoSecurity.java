/*
 * Builds and renders the "security" node of the device-info tree: root status, the sideloading
 * setting, whether the agent is a device admin, storage encryption and passcode state. build()
 * creates the leaves the path selects, and render() fills whichever exist. Root, sideloading and
 * device-admin values are always set. The encryption and passcode leaves are set only when the
 * agent is an active device admin, because their values come from the DeviceAdmin wrapper.
 * Otherwise those leaves keep whatever value they already had.
 */
package se.selmerex.revival.deviceinfo;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.provider.Settings;

import se.selmerex.revival.core.Engine;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.util.Util;

public class DeviceInfoSecurity extends DeviceInfoNode
{
  public final static int LEAF_SEC_ROOTED = 0;
  public final static int LEAF_SEC_SIDELOADINGAPPS = 1;
  public final static int LEAF_SEC_DEVICEADMIN = 2;
  public final static int LEAF_SEC_ENCRYPTION = 3;
  public final static int LEAF_SEC_PASSCODEMINLENGTH = 4;
  public final static int LEAF_SEC_PASSCODESTATUS = 5;
  public final static int LEAF_SEC_ENCRYPTIONENABLED = 6;

  /**
   * Names indexed by the LEAF_SEC_* constants, so order must match.
   */
  public final static String[] securityLeafNames =
  {
    "rooted",
    "sideloadingapps",
    "deviceadmin",
    "encryption",
    "passcodeminlength",
    "passcodestatus",
    "encryptionenabled",
  };

  /**
   * Values reported in the "encryption" leaf. They are distinct bits, although render() sets
   * exactly one of them.
   */
  public final static int ENCRYPTION_FILELEVEL = 0x00000002;
  public final static int ENCRYPTION_BLOCKLEVEL = 0x00000001;
  public final static int ENCRYPTION_OTHER = 0x00000004;
  public final static int ENCRYPTION_UNKNOWN = 0x00000000;
  public final static int ENCRYPTION_DISABLED = 0x00000008;
  public final static int ENCRYPTION_NOTSUPPORTED = 0x00000010;

  /**
   * Bits combined in the "passcodestatus" leaf. UNKNOWN (0) means none of the checks applied.
   */
  public final static int PASSCODE_STATUS_UNKNOWN = 0x00000000;
  public final static int PASSCODE_STATUS_PRESENT = 0x00000002;
  public final static int PASSCODE_STATUS_REQUIRED = 0x00000001;
  public final static int PASSCODE_STATUS_COMPLIANT = 0x00000004;

  public DeviceInfoSecurity()
  {
    super(getNodeName(), DIN_FLAG_RENDERABLE);
  }

  public static String getNodeName()
  {
    return "security";
  }

  public boolean build(String pathToLeafs)
  {
    buildDeviceInfoLeaf(pathToLeafs, securityLeafNames[LEAF_SEC_ROOTED]);
    buildDeviceInfoLeaf(pathToLeafs, securityLeafNames[LEAF_SEC_SIDELOADINGAPPS]);
    buildDeviceInfoLeaf(pathToLeafs, securityLeafNames[LEAF_SEC_DEVICEADMIN]);
    buildDeviceInfoLeaf(pathToLeafs, securityLeafNames[LEAF_SEC_ENCRYPTION]);
    buildDeviceInfoLeaf(pathToLeafs, securityLeafNames[LEAF_SEC_PASSCODEMINLENGTH]);
    buildDeviceInfoLeaf(pathToLeafs, securityLeafNames[LEAF_SEC_PASSCODESTATUS]);
    buildDeviceInfoLeaf(pathToLeafs, securityLeafNames[LEAF_SEC_ENCRYPTIONENABLED]);
    return true;
  }

  public boolean render()
  {
    DeviceInfoLeaf leaf;
    Context context = getContext();
    boolean isDeviceAdmin = Engine.isRevivalDeviceAdmin(context);

    leaf = getDeviceInfoLeaf(securityLeafNames[LEAF_SEC_SIDELOADINGAPPS]);
    if (leaf != null)
    {
      // A missing setting defaults to 0, which reports sideloading as disabled.
      leaf.setValue(Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1);
    }

    leaf = getDeviceInfoLeaf(securityLeafNames[LEAF_SEC_ROOTED]);
    if (leaf != null)
    {
      leaf.setValue(Util.isRooted(context));
    }

    leaf = getDeviceInfoLeaf(securityLeafNames[LEAF_SEC_DEVICEADMIN]);
    if (leaf != null)
    {
      leaf.setValue(isDeviceAdmin);
    }

    if (isDeviceAdmin == true)
    {
      DeviceAdmin admin = DeviceAdminCreator.newInstance(context);

      int encryptionStatus = admin.getStorageEncryptionStatus();
      // Maps platform encryption states to this node's values. Activating counts as block level,
      // and any status not listed, such as unsupported, becomes NOTSUPPORTED.
      switch (encryptionStatus)
      {
        case DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE:
          encryptionStatus = ENCRYPTION_DISABLED;
          break;

        case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING:
        case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE:
        case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY:
          encryptionStatus = ENCRYPTION_BLOCKLEVEL;
          break;

        case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER:
          encryptionStatus = ENCRYPTION_FILELEVEL;
          break;

        default:
          encryptionStatus = ENCRYPTION_NOTSUPPORTED;
          break;
      }

      leaf = getDeviceInfoLeaf(securityLeafNames[LEAF_SEC_ENCRYPTION]);
      if (leaf != null)
      {
        leaf.setValue(encryptionStatus);
      }

      leaf = getDeviceInfoLeaf(securityLeafNames[LEAF_SEC_ENCRYPTIONENABLED]);
      if (leaf != null)
      {
        // True only for the two active encryption kinds. DISABLED and NOTSUPPORTED both give
        // false.
        leaf.setValue(encryptionStatus == ENCRYPTION_BLOCKLEVEL || encryptionStatus == ENCRYPTION_FILELEVEL);
      }

      leaf = getDeviceInfoLeaf(securityLeafNames[LEAF_SEC_PASSCODEMINLENGTH]);
      if (leaf != null)
      {
        leaf.setValue(admin.getPasswordMinimumLength());
      }

      leaf = getDeviceInfoLeaf(securityLeafNames[LEAF_SEC_PASSCODESTATUS]);
      if (leaf != null)
      {
        // Example: a passcode is set, no quality is demanded, and the current password meets
        // policy, which gives PRESENT | COMPLIANT = 0x6.
        int status = PASSCODE_STATUS_UNKNOWN;

        if (Util.IsPasscodePresent(this.getContext()))
        {
          status |= PASSCODE_STATUS_PRESENT;
        }

        int quality = admin.getPasswordQuality();
        if (quality != DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED)
        {
          status |= PASSCODE_STATUS_REQUIRED;
        }

        if (admin.isActivePasswordSufficient() == true)
        {
          status |= PASSCODE_STATUS_COMPLIANT;
        }

        leaf.setValue(status);
      }
    }

    return true;
  }



}
