/*
 * Forms the top "device" node of the device-info tree and the holder of per-run state that its
 * descendants read through getRootNode(). build() checks that the path starts with "device". It
 * then creates or reuses one child per known section that the remaining path selects, always in
 * the same fixed order, and passes each child the same further-stripped path. scheduledRender()
 * wraps render() with the elapsed-time and delivery-request state. On success render() stamps the
 * render time, which toXml() writes as a "rendered" attribute on the outer element.
 */
package se.selmerex.revival.deviceinfo;

import java.util.Calendar;

import se.selmerex.archive.ArchiveNode;
import se.selmerex.revival.core.Engine;
import se.selmerex.util.Util;
import se.selmerex.util.Xml;

public class DeviceInfoRoot extends DeviceInfoNode
{
  private Engine engine = null;
  private DeviceInfo deviceInfo = null;
  /**
   * -1 whenever no scheduled render is in progress. It holds the caller's elapsed value only while
   * scheduledRender() runs.
   */
  private int elapsedSchedule = -1;
  private boolean deliveryRequested = false;
  private boolean loggingStarted = false;

  public DeviceInfoRoot(Engine engine)
  {
    super("device", DIN_FLAG_RENDERABLE);
    this.engine = engine;
  }

  public Engine getEngine()
  {
    return engine;
  }

  /**
   * Created lazily on first use and then reused. The engine must be non-null at that point because
   * its context is needed.
   */
  public DeviceInfo getDeviceInfoInstance()
  {
    if (deviceInfo == null)
    {
      deviceInfo = new DeviceInfo(engine.getContext());
    }

    return deviceInfo;
  }

  public int getElapsedSinceLastSchedule()
  {
    return elapsedSchedule;
  }

  public void requestDelivery()
  {
    deliveryRequested = true;
  }

  public boolean isDeliveryRequested()
  {
    return deliveryRequested;
  }

  public void setLoggingStarted(boolean started)
  {
    this.loggingStarted = started;
  }

  public boolean isLoggingStarted()
  {
    return loggingStarted;
  }

  /**
   * Dropping the child list discards the whole tree, so build() must run again before render()
   * produces anything.
   */
  public void clear()
  {
    this.childNodes = null;
  }

  public boolean scheduledRender(int elapsed)
  {
    boolean bRendered;
    elapsedSchedule = elapsed;
    // The flag is cleared before rendering, so after the call isDeliveryRequested() reflects only
    // requestDelivery() calls made during this render.
    deliveryRequested = false;
    bRendered = render();
    elapsedSchedule = -1;
    return bRendered;
  }

  public boolean build(String pathToNodes)
  {
    String rootNodeName = rootNodeFromPath(pathToNodes);

    // A path with no root name is accepted; otherwise the first element must equal "device",
    // ignoring case.
    if (rootNodeName != null && !rootNodeName.equalsIgnoreCase(name))
    {
      return false;
    }

    pathToNodes = stripRootNodeFromPath(pathToNodes);
    // Children receive the path with two leading elements removed, "device" and their own section
    // name, while the inclusion checks here use the path with one removed.
    String subNodePath = stripRootNodeFromPath(pathToNodes);

    if (queryIncludeNode(pathToNodes, DeviceInfoSystem.getNodeName()) == true)
    {
      DeviceInfoNode system = getDeviceInfoNode(DeviceInfoSystem.getNodeName());
      // An existing child is reused so that building twice does not create a duplicate section.
      if (system == null)
      {
        system = appendChild(new DeviceInfoSystem());
      }

      system.build(subNodePath);
    }

    if (queryIncludeNode(pathToNodes, DeviceInfoApplications.getNodeName()) == true)
    {
      DeviceInfoNode apps = getDeviceInfoNode(DeviceInfoApplications.getNodeName());
      if (apps == null)
      {
        apps = appendChild(new DeviceInfoApplications());
      }

      apps.build(subNodePath);
    }

    if (queryIncludeNode(pathToNodes, DeviceInfoCertificates.getNodeName()) == true)
    {
      DeviceInfoNode certs = getDeviceInfoNode(DeviceInfoCertificates.getNodeName());
      if (certs == null)
      {
        certs = appendChild(new DeviceInfoCertificates());
      }

      certs.build(subNodePath);
    }

    if (queryIncludeNode(pathToNodes, DeviceInfoProfiles.getNodeName()) == true)
    {
      DeviceInfoNode profiles = getDeviceInfoNode(DeviceInfoProfiles.getNodeName());
      if (profiles == null)
      {
        profiles = appendChild(new DeviceInfoProfiles());
      }

      profiles.build(subNodePath);
    }

    if (queryIncludeNode(pathToNodes, DeviceInfoRestrictions.getNodeName()) == true)
    {
      DeviceInfoNode restrictions = getDeviceInfoNode(DeviceInfoRestrictions.getNodeName());
      if (restrictions == null)
      {
        restrictions = appendChild(new DeviceInfoRestrictions());
      }

      restrictions.build(subNodePath);
    }

    if (queryIncludeNode(pathToNodes, DeviceInfoStorage.getNodeName()) == true)
    {
      DeviceInfoNode storage = getDeviceInfoNode(DeviceInfoStorage.getNodeName());
      if (storage == null)
      {
        storage = appendChild(new DeviceInfoStorage());
      }

      storage.build(subNodePath);
    }

    if (queryIncludeNode(pathToNodes, DeviceInfoRevival.getNodeName()) == true)
    {
      DeviceInfoNode revival = getDeviceInfoNode(DeviceInfoRevival.getNodeName());
      if (revival == null)
      {
        revival = appendChild(new DeviceInfoRevival());
      }

      revival.build(subNodePath);
    }

    if (queryIncludeNode(pathToNodes, DeviceInfoState.getNodeName()) == true)
    {
      DeviceInfoNode state = getDeviceInfoNode(DeviceInfoState.getNodeName());
      if (state == null)
      {
        state = appendChild(new DeviceInfoState());
      }

      state.build(subNodePath);
    }

    return true;

  }

  public boolean render()
  {
    boolean bRendered = super.render();

    if (bRendered)
    {
      // Render time in milliseconds, recorded only when the render succeeded.
      rendered = Calendar.getInstance().getTimeInMillis();
    }

    return bRendered;
  }

  public String toXml(long relative)
  {
    String xml;
    ArchiveNode child = null;
    if (!isRendered())
    {
      xml = super.toXml(relative);
    }

    else
    {
      StringBuilder out = new StringBuilder();

      // A relative time of 0 means "now". The same value is passed down so every child uses one
      // reference time.
      if (relative == 0)
      {
        relative = Calendar.getInstance().getTimeInMillis();
      }

      // The time is converted to Windows file-time form for the attribute.
      out.append(Xml.openXmlNode(name, "rendered=\"" + Util.unixTimeToWindowsFileTime(relative) + "\"", false));
      child = this.childNodes;
      while (child != null)
      {
        out.append(((DeviceInfoNode) child).toXml(relative));
        child = child.getNextNode();
      }

      out.append(Xml.closeXmlNode(name));

      xml = out.toString();
    }

    return xml;
  }
}
