/*
 * Checks Util and Xml helpers against fixed inputs: FILETIME and Unix-millisecond conversion,
 * CRC-32 with hex parsing, element search, grouping of named children, and a listener-driven merge
 * of two settings trees. Each test parses its own DOM from a string, so no state is shared between
 * tests.
 */
package se.selmerex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UtilXmlTest {
    @Test
    public void windowsFileTimeConvertsBothWays() {
        // 2020-01-01T00:00:00Z
        assertEquals(132223104000000000L, Util.unixTimeToWindowsFileTime(1577836800000L));
        // 1577836800000 ms plus the 11644473600000 ms from 1601 to 1970 gives 13222310400000 ms,
        // and times 10000 hundred-nanosecond ticks gives the value above.
        assertEquals(1577836800000L, Util.windowsFileTimeToUnixTime(132223104000000000L));
    }

    @Test
    public void crc32IsUnsignedAndMatchesHexChecksum() {
        long crc = Util.crc32FromInputStream(new ByteArrayInputStream("123456789".getBytes(StandardCharsets.US_ASCII)));
        // 0xCBF43926 is the standard CRC-32 check value for the digits 1 to 9, and it exceeds
        // Integer.MAX_VALUE, so a sign-extended int result would fail here.
        assertEquals(0xCBF43926L, crc);
        assertEquals(crc, Util.hexStringToLong("CBF43926"));
        assertEquals(crc, Util.hexStringToLong("0xcbf43926"));
        // Input that is not hex is expected to give 0 rather than throw.
        assertEquals(0, Util.hexStringToLong("not hex"));
    }

    @Test
    public void findFirstElementByNameMatchesSelfOrDescendant() {
        Element root = Xml.stringToElement("<revival><a><b id=\"1\"/></a><b id=\"2\"/></revival>");
        assertSame(root, Xml.findFirstElementByName("revival", root));
        // The nested b with id 1 must be found before the later sibling b with id 2.
        assertEquals("1", Xml.findFirstElementByName("b", root).getAttribute("id"));
        // With false, the expected match is the direct child b with id 2, not the one nested under
        // a.
        assertEquals("2", Xml.findFirstElementByName("b", root, false).getAttribute("id"));
    }

    @Test
    public void getRequiredElementListGivesChildrenOfNamedNodes() {
        Element deployment = Xml.stringToElement(
                "<deployment><package><id>1</id><packagesteps/></package><other/><package><id>2</id></package></deployment>");
        List<NodeList> packages = Xml.getRequiredElementList(deployment.getChildNodes(), "package");
        assertEquals(2, packages.size());
        assertEquals("packagesteps", packages.get(0).item(1).getNodeName());
        assertEquals("2", packages.get(1).item(0).getTextContent());
    }

    @Test
    public void mergeXmlNodesFollowsListener() {
        Element dst = Xml.stringToElement("<settings><engine><uri>old</uri><key>K</key>"
                + "<devicelogging><deviceinfonode><path>x</path></deviceinfonode></devicelogging></engine></settings>");
        Element src = Xml.stringToElement("<settings><engine><uri>new</uri><key></key><domain>D</domain>"
                + "<devicelogging><deviceinfonode><path>y</path></deviceinfonode>"
                + "<deviceinfonode><path>z</path></deviceinfonode></devicelogging></engine></settings>");
        // The rules of EngineSettings.mergeSettings.
        Xml.mergeXmlNodes(dst, src, new Xml.OnXmlNodeMergeListener() {
            @Override
            public boolean onTextNodeCreate(Node textNode, String textValue) {
                // Empty text is refused only for key and uri, so dst keeps K.
                return textValue.length() > 0 || !(textNode.getNodeName().equals("key") || textNode.getNodeName().equals("uri"));
            }

            @Override
            public boolean onDestinationNodeExists(Node destinationNode, String nodeName) {
                if (nodeName.equals("devicelogging")) {
                    // Removing the existing devicelogging makes the source replace it whole: x is
                    // gone, and y and z both appear.
                    destinationNode.getParentNode().removeChild(destinationNode);
                    return true;
                }
                return nodeName.equals("deviceinfonode");
            }
        });
        assertEquals("<settings><engine><uri>new</uri><key>K</key><domain>D</domain><devicelogging>"
                + "<deviceinfonode><path>y</path></deviceinfonode><deviceinfonode><path>z</path></deviceinfonode>"
                + "</devicelogging></engine></settings>", Xml.elementToString(dst));
    }
}
