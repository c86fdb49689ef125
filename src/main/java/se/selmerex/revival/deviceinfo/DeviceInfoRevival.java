/*
 * Publishes the agent's own engine state as the "revival" branch of the device-info tree. build()
 * creates only the child nodes and leaves that the requested path selects. render() later fills in
 * whichever of them exist, using the Engine reached through the root node. The engine subtree
 * holds the install path, the version, a capability bitmask from getSupports, the push token and
 * one compound node per loaded plugin. The settings and deployments leaves each hold the raw inner
 * XML of a stored document. render() depends on build() having run first, because every value it
 * sets is looked up by name and skipped when absent.
 */
package se.selmerex.revival.deviceinfo;

import android.content.Context;
import android.os.RemoteException;

import java.io.InputStream;

import se.selmerex.revival.Compability;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.core.PluginManager;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.revival.gcm.GcmManager;
import se.selmerex.revival.plugin.IRevivalPlugin;
import se.selmerex.revival.plugin.deployment.DeploymentPlugin;
import se.selmerex.util.Util;

public class DeviceInfoRevival extends DeviceInfoNode
{
  /**
   * Child names under "revival", indexed by the NODE_* constants below, so the order of the array
   * must match those indices.
   */
  private static final String[] nodeNames =
  {
    "engine",
    "settings",
    "deployments"
  };

  private static final int NODE_ENGINE = 0;
  private static final int NODE_SETTINGS = 1;
  private static final int NODE_DEPLOYMENTS = 2;
  /**
   * Bit flags ORed together by getSupports. Several flags are defined here but never set by this
   * class, so the reported mask only ever contains the Android bits.
   */
  private static final int ENGINE_SUPPORTS_ANDROID_SONY_XPS       = 0x00040000;
  private static final int ENGINE_SUPPORTS_MACOS_X                = 0x00010000;
  private static final int ENGINE_SUPPORTS_ELEVATED_MANAGEMENT    = 0x00020000;
  private static final int ENGINE_SUPPORTS_WINDOWS_8              = 0x00008000;
  private static final int ENGINE_SUPPORTS_WINDOWS_PHONE_8        = 0x00004000;
  private static final int ENGINE_SUPPORTS_WINDOWS_PHONE_7        = 0x00002000;
  private static final int ENGINE_SUPPORTS_WINDOWS_CE             = 0x00001000;
  private static final int ENGINE_SUPPORTS_BLACKBERRY             = 0x00000400;
  private static final int ENGINE_SUPPORTS_EXCHANGE               = 0x00000800;
  private static final int ENGINE_SUPPORTS_SYNCML                 = 0x00000200;
  private static final int ENGINE_SUPPORTS_OMA                    = 0x00000100;
  private static final int ENGINE_SUPPORTS_SYMBIAN                = 0x00000080;
  private static final int ENGINE_SUPPORTS_ANDROID_LG             = 0x00000040;
  private static final int ENGINE_SUPPORTS_ANDROID_DEVICE_OWNER   = 0x00000020;
  private static final int ENGINE_SUPPORTS_ANDROID_PROFILE_OWNER  = 0x00000010;
  private static final int ENGINE_SUPPORTS_ANDROID_SAMSUNG_AES    = 0x00000008;
  private static final int ENGINE_SUPPORTS_ANDROID_STOCK          = 0x00000004;
  private static final int ENGINE_SUPPORTS_IOS_CLIENT             = 0x00000002;
  private static final int ENGINE_SUPPORTS_IOS_MDM                = 0x00000001;
  private static final int ENGINE_SUPPORTS_UNKNOWN                = 0x00000000;

  /**
   * Leaf and node names under "engine", indexed by LEAF_ENGINE_*. "plugins" becomes a compound
   * node rather than a leaf, and "controlversion" is built but not given a value in render().
   */
  private static final String[] engineLeafNames =
  {
    "controlversion",
    "path",
    "version",
    "plugins",
    "supports",
    "pushtoken"
  };

  private static final int LEAF_ENGINE_CONTROLVERSION = 0;
  private static final int LEAF_ENGINE_PATH = 1;
  private static final int LEAF_ENGINE_VERSION = 2;
  private static final int LEAF_ENGINE_PLUGINS = 3;
  private static final int LEAF_ENGINE_SUPPORTS = 4;
  private static final int LEAF_ENGINE_PUSHTOKEN = 5;

  DeviceInfoRevival()
  {
    super(DeviceInfoRevival.getNodeName(), DIN_FLAG_RENDERABLE);

  }

  public static String getNodeName()
  {
    return "revival";
  }

  public boolean build(String pathToNodes)
  {
    // subNodePath is the path with this node's own name removed, so the engine subtree is matched
    // against its own leaf names.
    String subNodePath = stripRootNodeFromPath(pathToNodes);
    if (queryIncludeNode(pathToNodes, nodeNames[NODE_ENGINE]) == true)
    {
      buildEngineInfo(subNodePath);
    }

    if (queryIncludeNode(pathToNodes, nodeNames[NODE_SETTINGS]) == true)
    {
      // Settings and deployments are single leaves whose whole value is an XML fragment, filled in
      // by render().
      buildDeviceInfoLeaf(pathToNodes, nodeNames[NODE_SETTINGS]);
    }

    if (queryIncludeNode(pathToNodes, nodeNames[NODE_DEPLOYMENTS]) == true)
    {
      buildDeviceInfoLeaf(pathToNodes, nodeNames[NODE_DEPLOYMENTS]);
    }

    return true;
  }

  public boolean render()
  {
    boolean bRendered = false;
    // Without an engine (no root node, or a root without an engine) nothing is filled in and
    // render() reports false.
    Engine engine = getEngine();

    if (engine != null)
    {
      Context context = engine.getContext();

      DeviceInfoNode engineNode = getDeviceInfoNode(nodeNames[NODE_ENGINE]);
      if (engineNode != null)
      {
        DeviceInfoLeaf leaf = engineNode.getDeviceInfoLeaf(engineLeafNames[LEAF_ENGINE_PATH]);
        if (leaf != null)
        {
          // Parent directory of the files dir, including the trailing slash
          String path = context.getFilesDir().getAbsolutePath();
          // Example: "/data/user/0/app/files" gives last = 16, then 17 after the increment, so the
          // value is "/data/user/0/app/" with the slash kept. A path with no slash is used whole.
          int last = path.lastIndexOf('/');
          if (last != -1)
          {
            last += 1;
          }

          else
          {
            last = path.length();
          }

          leaf.setValue(path.substring(0, last));
        }

        leaf = engineNode.getDeviceInfoLeaf(engineLeafNames[LEAF_ENGINE_VERSION]);
        if (leaf != null)
        {
          leaf.setValue(Engine.getVersion());
        }

        leaf = engineNode.getDeviceInfoLeaf(engineLeafNames[LEAF_ENGINE_SUPPORTS]);
        if (leaf != null)
        {
          leaf.setValue(DeviceInfoRevival.getSupports(context));
        }

        leaf = engineNode.getDeviceInfoLeaf(engineLeafNames[LEAF_ENGINE_PUSHTOKEN]);
        if (leaf != null)
        {
          leaf.setValue(GcmManager.getRegistrationId(getContext()));
        }

        // "plugins" is fetched as a node, not a leaf, because buildEngineInfo creates it with
        // buildCompoundNode.
        DeviceInfoNode plugins = engineNode.getDeviceInfoNode(engineLeafNames[LEAF_ENGINE_PLUGINS]);
        if (plugins != null)
        {
          // Children are dropped first so a repeated render rebuilds the list and never
          // accumulates duplicate plugin entries.
          plugins.dropChildren();

          PluginManager manager = engine.getPluginManager();
          if (manager != null)
          {
            try
            {
              // getPlugins and the plugin getters can throw RemoteException. If one does, the loop
              // stops and the plugins already appended stay in the list.
              for (IRevivalPlugin plugin : manager.getPlugins())
              {
                DeviceInfoNode pluginNode = plugins.appendChild(new CompoundNode("plugin"));
                DeviceInfoLeaf leaf0 = new DeviceInfoLeaf("id");
                leaf0.setValue(plugin.getId());
                pluginNode.appendChild(leaf0);

                leaf0 = new DeviceInfoLeaf("version");
                leaf0.setValue(plugin.getVersion());
                pluginNode.appendChild(leaf0);

                leaf0 = new DeviceInfoLeaf("name");
                leaf0.setValue(plugin.getFriendlyName());
                pluginNode.appendChild(leaf0);

                leaf0 = new DeviceInfoLeaf("description");
                leaf0.setValue(plugin.getDescription());
                pluginNode.appendChild(leaf0);

                // started, type and filename are fixed values (true, 1 and empty) for every
                // plugin, not read from the plugin.
                leaf0 = new DeviceInfoLeaf("started");
                leaf0.setValue(true);
                pluginNode.appendChild(leaf0);

                leaf0 = new DeviceInfoLeaf("type");
                leaf0.setValue(1);
                pluginNode.appendChild(leaf0);

                leaf0 = new DeviceInfoLeaf("filename");
                leaf0.setValue("");
                pluginNode.appendChild(leaf0);
              }
            } catch (RemoteException e)
            {
              e.printStackTrace();
            }
          }
        }
      }

      DeviceInfoLeaf leaf = getDeviceInfoLeaf(nodeNames[NODE_SETTINGS]);
      if (leaf != null)
      {
        try
        {
          InputStream reader = engine.readEngineSettings();
          String settings = Util.stringFromInputStream(reader, "UTF-8");
          // Anything of 10 characters or fewer is ignored, and the leaf keeps its previous value.
          if (settings != null && settings.length() > 10)
          {
            // "<settings>" is 10 characters, so adding 10 skips past the tag. A missing open tag
            // starts at 0 and a missing close tag runs to the end. Example:
            // "<settings><a/></settings>" gives first = 10 and last = 14, so the value is "<a/>".
            int first = settings.indexOf("<settings>");
            if (first == -1)
            {
              first = 0;
            }

            else
            {
              first += 10;
            }

            int last = settings.indexOf("</settings>");
            if (last == -1)
            {
              last = settings.length();
            }

            leaf.setValue(settings.substring(first, last));
            // The value is already XML, so entity conversion is turned off to stop its markup from
            // being escaped on output.
            leaf.setConvertEntities(false);
          }
        } catch (Exception e)
        {
          e.printStackTrace();
        }
      }

      leaf = getDeviceInfoLeaf(nodeNames[NODE_DEPLOYMENTS]);
      if (leaf != null)
      {
        try
        {
          InputStream reader = DeploymentPlugin.loadDeploymentXml(context);
          String deployments = Util.stringFromInputStream(reader, "UTF-8");
          if (deployments != null && deployments.length() > 10)
          {
            // Unlike settings, both the "<deployments>" and "</deployments>" tags must be present
            // and in order, or the leaf is left unchanged. The 13 added below is the length of the
            // opening tag.
            int first = deployments.indexOf("<deployments>");
            if (first != -1)
            {
              int last = deployments.indexOf("</deployments>");
              if (last != -1 && last > first)
              {
                leaf.setValue(deployments.substring(first + 13, last));
                leaf.setConvertEntities(false);
              }
            }
          }
        } catch (Exception e)
        {
          e.printStackTrace();
        }
      }

      bRendered = true;
    }

    return bRendered;
  }

  /**
   * Returns a bitmask that always includes ANDROID_STOCK, plus vendor and ownership bits as
   * detected. Example: Knox available and device owner on Lollipop or later gives 0x4 | 0x8 | 0x20
   * | 0x20000 = 0x2002C. A null context yields just 0x4.
   */
  public static int getSupports(Context context)
  {
    int supports = ENGINE_SUPPORTS_ANDROID_STOCK;

    if (context != null)
    {
      if (Compability.isSamsungKnoxAvailable(context))
      {
        supports |= ENGINE_SUPPORTS_ANDROID_SAMSUNG_AES;
      }

      if (Compability.isXperiaForBusinessAvailable())
      {
        supports |= ENGINE_SUPPORTS_ANDROID_SONY_XPS;
      }

      if (Compability.isLollipopOrLater())
      {
        DeviceAdmin admin = DeviceAdminCreator.newInstance(context);
        // Owner checks are made only when the agent is an active device admin. ELEVATED_MANAGEMENT
        // is added when either owner bit was set in this branch.
        if (admin.isRevivalDeviceAdmin())
        {
          if (admin.isRevivalDeviceOwner())
          {
            supports = supports | ENGINE_SUPPORTS_ANDROID_DEVICE_OWNER;
          }

          if (admin.isRevivalProfileOwner())
          {
            supports = supports | ENGINE_SUPPORTS_ANDROID_PROFILE_OWNER;
          }

          if ((supports & (ENGINE_SUPPORTS_ANDROID_DEVICE_OWNER | ENGINE_SUPPORTS_ANDROID_PROFILE_OWNER)) > 0)
          {
            supports |= ENGINE_SUPPORTS_ELEVATED_MANAGEMENT;
          }
        }
      }
    }

    return supports;
  }

  private void buildEngineInfo(String pathToNodes)
  {
    // Leaves are created under the engine compound node, and each buildDeviceInfoLeaf call decides
    // from the path whether to include its leaf.
    CompoundNode engine = buildCompoundNode(nodeNames[NODE_ENGINE]);
    engine.buildDeviceInfoLeaf(pathToNodes, engineLeafNames[LEAF_ENGINE_CONTROLVERSION]);
    engine.buildDeviceInfoLeaf(pathToNodes, engineLeafNames[LEAF_ENGINE_PATH]);
    engine.buildDeviceInfoLeaf(pathToNodes, engineLeafNames[LEAF_ENGINE_VERSION]);
    engine.buildDeviceInfoLeaf(pathToNodes, engineLeafNames[LEAF_ENGINE_SUPPORTS]);
    engine.buildDeviceInfoLeaf(pathToNodes, engineLeafNames[LEAF_ENGINE_PUSHTOKEN]);

    if (engine.queryIncludeNode(pathToNodes, engineLeafNames[LEAF_ENGINE_PLUGINS]) == true)
    {
      engine.buildCompoundNode(engineLeafNames[LEAF_ENGINE_PLUGINS]);
    }
  }

  /**
   * The engine is held by the tree's root, so it is null if this node is not attached to a
   * DeviceInfoRoot.
   */
  private Engine getEngine()
  {
    Engine engine = null;
    DeviceInfoRoot root = getRootNode();
    if (root != null)
    {
      engine = root.getEngine();
    }

    return engine;
  }
}
