/*
 * Carries one file transfer's paths, size, checksum, flags and progress listener, either set
 * through the constructors or parsed by fromMessagePayload from a message's XML payload. Parsing
 * looks for a component element for type and version, then takes the first file element inside it,
 * or inside the root when there is no component. Attributes that are absent leave the field
 * defaults.
 */
package se.selmerex.revival;

import android.text.TextUtils;

import org.w3c.dom.Element;

import se.selmerex.util.Util;
import se.selmerex.util.Xml;

// Used to communicate file information between endpoints and plugins
public class RemoteFileCopyInfo {
  /**
   * Bit flags combined with OR in the flags field, e.g. FLAG_OVERWRITE | FLAG_CHUNKED gives 3.
   */
  public static final int FLAG_NONE      = 0;
  public static final int FLAG_OVERWRITE = 1;
  public static final int FLAG_CHUNKED   = 2;
	public static final int FLAG_EXTERNAL  = 4;

  public long checksum = 0;
  public long size = 0;
  public long offset = 0;
  public int fileAttributes = 0;
  public int flags = FLAG_NONE;
  public String localFilePath = null;     // Android path to file
  public String remoteFilePath = null;    // Remote path to file without any prefixes, i.e. 'Temp/App/file.ext'
  public String type = null;
  public String version = null;
  public OnRemoteFileCopyListener listener = null;

  public RemoteFileCopyInfo() { }

  public RemoteFileCopyInfo(String localFilePath,String remoteFilePath,
      int flags,OnRemoteFileCopyListener listener) {
    this.localFilePath = localFilePath;
    this.remoteFilePath = remoteFilePath;
    this.flags = flags;
    this.listener = listener;
    return;
  }

  public RemoteFileCopyInfo(String localFilePath,String remoteFilePath,
      int flags) {
    this(localFilePath, remoteFilePath, flags, null);
  }

  /**
   * Always returns an object; when the payload has no XML root or no file element, the paths stay
   * null and the numbers stay 0.
   */
  public static RemoteFileCopyInfo fromMessagePayload(IRevivalMessage message) {
    RemoteFileCopyInfo copyInfo = new RemoteFileCopyInfo();
    Element root = Xml.elementFromMessagePayload(message);

    if (root != null) {
      Element componentElement = Xml.findFirstElementByName("component", root);

      if (componentElement != null) {
        copyInfo.type = componentElement.getAttribute("type");
        copyInfo.version = componentElement.getAttribute("version");

        // Narrows the search so the file element is taken from inside the component rather than
        // from the whole document.
        root = componentElement;
      }

      Element fileElement = Xml.findFirstElementByName("file", root);

      if (fileElement != null) {
        copyInfo.localFilePath = fileElement.getAttribute("destination");

        String directory = fileElement.getAttribute("path");

        if (!TextUtils.isEmpty(directory)) {
          // Example: path 'root\Temp\App' loses 'root' and then the backslash, giving 'Temp\App'.
          // A path that is exactly 'root' is kept as is, because its length 4 is not greater than
          // ROOT_LENGTH.
          final String ROOT = "root";
          final int ROOT_LENGTH = ROOT.length();

          // Strip 'root'
          if (directory.length() > ROOT_LENGTH && directory.startsWith(ROOT))
            directory = directory.substring(ROOT_LENGTH);

          // Strip leading '/' or '\'
          if (directory.length() > 0 && (directory.charAt(0) == '/' || directory.charAt(0) == '\\'))
            directory = directory.substring(1);

          copyInfo.remoteFilePath = directory;
        }

        String fileName = fileElement.getAttribute("name");

        if (!TextUtils.isEmpty(fileName)) {
          // With directory 'Temp/App' and name 'file.ext' the result is 'Temp/App/file.ext'; with
          // no directory it is just 'file.ext'.
          if (copyInfo.remoteFilePath != null)
            copyInfo.remoteFilePath = copyInfo.remoteFilePath + "/" + fileName;
          else
            copyInfo.remoteFilePath = fileName;
        }

        String string = fileElement.getAttribute("checksum");

        // The checksum is parsed as hex, while size below is parsed as decimal; a size that is not
        // a number makes Long.parseLong throw NumberFormatException out of this method.
        if (!TextUtils.isEmpty(string))
          copyInfo.checksum = Util.hexStringToLong(string);

        string = fileElement.getAttribute("size");

        if (!TextUtils.isEmpty(string))
          copyInfo.size = Long.parseLong(string);
      }
    }

    return copyInfo;
  }
}
