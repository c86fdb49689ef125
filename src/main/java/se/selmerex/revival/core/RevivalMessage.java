/*
 * Holds one message's routing header (source, destination, ids, verb, reply flags), its retry and
 * routing counters and a payload tagged by a numeric format, and converts it to and from XML.
 * toXml and toXmlForPendingMessage write UTF-8 bytes, with the optional listener choosing the
 * header's domain and deviceId's XML placed inside an XML payload. fromByteArray and fromXml fill
 * a fresh instance from parsed XML, and createReplyMessageFromResult builds an answer by swapping
 * source and destination. Setters can be called in any order, but the serializers read whatever
 * state is present at call time.
 */
package se.selmerex.revival.core;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.selmerex.revival.DeviceId;
import se.selmerex.revival.IRevivalMessage;
import se.selmerex.revival.RevivalException;
import se.selmerex.util.Util;
import se.selmerex.util.Xml;

/**
 * This class represents a Revival Message
 * 
 * @see IRevivalMessage
 */
public class RevivalMessage implements IRevivalMessage {
	
    private UUID destination = null;
    private UUID source = null;
    private UUID messageId = null;
    private UUID replyFromMessageId = null;
    private boolean internalMessage = false;
    private boolean isReplyMessage = false;
    private boolean wantReply = false;
    private int messageResult = 0;
    /**
     * Format codes used here: 0 is XML, 2 is text, and fromXml maps "bin" to 1; the serializers
     * treat every value other than 0 and 2 as binary and cast the payload to byte[].
     */
    private int payloadFormat = 0; /* xml */
    private int payloadLength = 0;
    /**
     * Compared against routedCount by queryRouting and createReplyMessageFromResult; with the
     * default of 2, routing is allowed after zero, one or two increments of routedCount.
     */
    private int retryCount = 2;
    private int retryDelay = 0;
    private int routedCount = 0;
    private Object payload = null;
    private String verb = null;
    private String uri = null;
    /**
     * Filled only from the "time" attribute in fromXml; neither serializer writes it.
     */
    private long timeStamp = 0;
    private boolean handled = false;
    /**
     * Not serialized; createReplyMessageFromResult carries it over to the reply.
     */
    private Object tag = null;
    /**
     * When set, its XML is written at the start of an XML-format payload, and a null payload is
     * replaced by an empty one so the element still appears.
     */
    private DeviceId deviceId;    
    
    /**
     * A listener for message rendering
     */
    public interface OnRenderMessageListener
    {
        /**
         * Get required domain for message rendering. 
         * Should return NULL if domain is the default one.
         */
    	String getDomain();
    }

	/**
	 * Consulted on every serialization; when absent, a null domain is passed to
	 * Engine.getRevivalXmlHeader.
	 */
	private OnRenderMessageListener onRenderMessageListener = null;
    
    /**
     * Assign an event handler for message rendering
     * @param listener a new {@link OnRenderMessageListener}
     */
    public void setOnRenderMessageListener(OnRenderMessageListener listener)
    {
    	onRenderMessageListener = listener;
    }

    /**
     * Increase the routing count
     */
    public void addRoutingCount() {
        // Each call moves the message one step closer to queryRouting returning false.
        routedCount++;
    }
    
    /**
     * Constructor
     * 
     * @param source creator of the message
     * @param destination receiver of the message
     */
    public RevivalMessage(UUID source, UUID destination) {
        super();
        this.source = source;
        this.destination = destination;
        // Every new instance gets a random id; fromXml replaces it only when the XML carries an
        // "id" attribute.
        messageId = UUID.randomUUID();
    }

    /**
     * Constructor
     */
    public RevivalMessage() {
        // Leaves source and destination null; fromByteArray relies on fromXml to fill them.
        this(null, null);
    }

    /**
     * Constructor
     */
    public RevivalMessage(UUID source) {
        this(source, null);
    }

    /*
     * IRevivalMessage
     */

    @Override
    public IRevivalMessage copy() {
        return null;
    }

    @Override
    public UUID getDestination() {
        return destination;
    }

    @Override
    public boolean getInternalMessage() {
        return internalMessage;
    }

    @Override
    public UUID getMessageId() {
        return messageId;
    }

    @Override
    public int getMessageResult() {
        return messageResult;
    }

    @Override
    public Object getPayload() {
        /* wrap with payload tag if only payload and format XML */
        if(payloadFormat == 0 &&
           payload != null) {
            // For example, a stored "<a/>" is returned as "<payload><a/></payload>"; the cast
            // requires an XML payload to be a String, and the stored field itself stays unwrapped.
            return "<payload>" + (String)payload + "</payload>";
        }
        return payload;
    }

    @Override
    public int getPayloadFormat() {
        return payloadFormat;
    }

    @Override
    public int getPayloadLength() {
        return payloadLength;
    }

    @Override
    public UUID getReplyFromMessageId() {
        return replyFromMessageId;
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public int getRetryDelay() {
        return retryDelay;
    }

    @Override
    public int getRoutingCount() {
        return routedCount;
    }

    @Override
    public boolean queryRouting() {
        // With retryCount 2 this is true while routedCount is 0, 1 or 2 and false from 3; with
        // retryCount 0 only an unrouted message passes.
        return routedCount <= retryCount;
    }

    @Override
    public UUID getSource() {
        return source;
    }

    @Override
    public String getVerb() {
        return verb;
    }

    @Override
    public boolean getWantReply() {
        return wantReply;
    }

    @Override
    public boolean isReplyMessage() {
        return isReplyMessage;
    }

    @Override
    public void setDestination(UUID destination) {
        this.destination = destination;
    }

    @Override
    public void setInternalMessage(boolean value) {
        internalMessage = value;
    }

    @Override
    public void setMessageResult(int value) {
        messageResult = value;
    }

    @Override
    public void setTag(Object tag) {
        this.tag = tag;
    }

    @Override
    public Object getTag() {
        return tag;
    }

    @Override
    public Object setPayload(Object payload, int payloadLength,
            int payloadFormat) {
        
        this.payloadLength = payloadLength;
        this.payloadFormat = payloadFormat;
        this.payload = payload;
               
        /* a length of -1 for xml/text payloads is derived from the text, two bytes per char */
        if(payload != null && (payloadFormat == 2 || payloadFormat == 0) &&
        		payloadLength == -1) {
        	// For example, a payload of "abc" with length -1 gets a length of 6; the cast means
        	// XML and text payloads must be CharSequence when -1 is passed.
        	this.payloadLength = ((CharSequence)payload).length() << 1;
        }

        return payload;
    }

    @Override
    public void setPayloadFormat(int payloadFormat) {
        this.payloadFormat = payloadFormat;
    }

    @Override
    public void setReplyFromMessageId(UUID uuid) {
        replyFromMessageId = uuid;
        // The reply flag is derived here, so passing null also clears it; the serializers use it
        // to choose between "response" and "method" and to decide whether to write "rid".
        isReplyMessage = replyFromMessageId != null;
    }

    @Override
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    @Override
    public void setRetryDelay(int retryDelay) {
        this.retryDelay = retryDelay;
    }

    @Override
    public void setVerb(String value) {
        verb = value;
    }

    @Override
    public void setWantReply(boolean wantReply) {
        this.wantReply = wantReply;
    }

    @Override
    public long getTimeStamp() {
        return timeStamp;
    }
    
    @Override
    public void setHandled() {
        handled = true;
    }

    @Override
    public boolean isHandled() {
        return handled;
    }

    @Override
    public void setDeviceId(DeviceId deviceid) {
        deviceId = deviceid;
    }

    /*
     * Methods that is not related to IRevivalMessage
     */

    /**
     * Set the source device of this message
     * 
     * @param source unique id of the creator/source of the message.
     */
    public void setSource(UUID source) {
        this.source = source;
    }
    
    /**
     * Set URI
     */
    public void setURI(String uri) {
    	this.uri = uri;
    }
    
    /**
     * Get the URI
     */
    public String getURI() {
    	return uri;
    }

    /**
     * Convert this message into XML
     * 
     * @return the message as an UTF8 byte array
     */
    public byte[] toXml() {
    	StringBuilder sb = new StringBuilder(256);
    	byte[] output = null;

    	String domainName = null;
    	if(onRenderMessageListener != null) {
    		domainName = onRenderMessageListener.getDomain();
    	}
    	
    	// The header opens the revival element that the closing tag written at the end of this
    	// method closes.
    	sb.append(Engine.getRevivalXmlHeader(false, domainName));
   
    	sb.append("<message ");
        // fromXml accepts the verb under either attribute name.
        if (isReplyMessage())
            sb.append("response=\"");
        else
        	sb.append("method=\"");

        sb.append(getVerb());

        // Each attribute string starts by closing the previous attribute's quote; the last one is
        // closed by the "\">" written before the payload.
        sb.append("\" source=\"" + Util.stringFromUUID(source));
        sb.append("\" dest=\"" + Util.stringFromUUID(destination));
        sb.append("\" id=\"" + Util.stringFromUUID(messageId));
        if (isReplyMessage())
            sb.append("\" rid=\"" + Util.stringFromUUID(replyFromMessageId));
        sb.append("\" reply=\"" + (wantReply ? "true" : "false"));

        /* make sure "payload" element is added for DeviceId */
        if(deviceId != null && payload == null) {
        	// This changes the message itself: after the call the payload stays "" with format 0
        	// and length 0, which also affects later getPayload results.
        	setPayload("", 0, 0);
        }
        if (payload != null) {
            sb.append("\">");
            sb.append("<payload format=\"");            
            // The default branch covers every format except 0 and 2, so a non-byte[] payload with
            // such a format throws ClassCastException.
            switch (payloadFormat) {
            default:
            	sb.append("bin\">");
            	sb.append(Util.encodeBase64((byte[]) payload));                
            	break;
            case 2: /* text */
            	sb.append("txt\">");
            	// Text is escaped with XML entities, whereas the XML case below inserts the
            	// payload unescaped and so needs well-formed markup.
            	sb.append(Xml.convertXmlEntities((CharSequence)payload));
                break;            
            case 0: /* xml */
                sb.append("xml\">");   
                if(deviceId != null)
                	sb.append(deviceId.toXml());                
                sb.append((CharSequence)payload);
                break;    	                                
            }
            sb.append("</payload>");
        } else {
            // A message without a payload still carries an empty payload element here, unlike
            // toXmlForPendingMessage.
            sb.append("\">");
        	sb.append("<payload/>");        	
        }

        sb.append("</message></revival>");
        try {
        	// The Java platform guarantees UTF-8 support, so the empty catch is not reached in
        	// practice and output is returned non-null.
        	output = sb.toString().getBytes("UTF-8");
        } catch(UnsupportedEncodingException ex) {}
        return output;
    }
    
    /**
     * Special case method for pending messages and newer backend servers.
     * @param addHeader add the standard xml header and footer 
     * @return an UTF8 byte array
     */
    public byte[] toXmlForPendingMessage(boolean addHeader) {    
        StringBuilder sb = new StringBuilder(256);
        byte[] output = null;
        
    	String domainName = null;
    	if(onRenderMessageListener != null) {
    		domainName = onRenderMessageListener.getDomain();
    	}
     
        // Without the header the closing revival tag is also left out, so the result is a bare
        // message element.
        if(addHeader) {
        	sb.append(Engine.getRevivalXmlHeader(false, domainName));
        }

        sb.append("<message ");
        if (isReplyMessage())
            sb.append("response=\"");
        else
            sb.append("method=\"");

        sb.append(getVerb());

        sb.append("\" source=\"" + Util.stringFromUUID(source));
        sb.append("\" dest=\"" + Util.stringFromUUID(destination));
        sb.append("\" id=\"" + Util.stringFromUUID(messageId));
        if (isReplyMessage())
            sb.append("\" rid=\"" + Util.stringFromUUID(replyFromMessageId));
        // The opening tag is closed here together with the reply attribute, rather than before the
        // payload as in toXml.
        sb.append("\" reply=\"" + (wantReply ? "true\">" : "false\">"));

        /* make sure "payload" element is added for DeviceId */
        if(deviceId != null && payload == null) {
        	setPayload("", 0, 0);
        }
        // A null payload (with no deviceId) produces no payload element at all in this form.
        if (payload != null) {

             sb.append("<payload format=\"");
             
            switch (payloadFormat) {
            default:
            	sb.append("bin\">");
            	sb.append(Util.encodeBase64((byte[]) payload));                
            	break;
            case 2: /* text */
            	sb.append("txt\">");
            	sb.append(Xml.convertXmlEntities((CharSequence)payload));
                break;            
            case 0: /* xml */
                sb.append("xml\">");   
                if(deviceId != null)
                	sb.append(deviceId.toXml());                
                sb.append((CharSequence)payload);
                break;    	                                
            }

			sb.append("</payload>");
        }
		sb.append("</message>");
        
        if(addHeader)
        	sb.append("</revival>");
        
        try {
        	output = sb.toString().getBytes("UTF-8");
        } catch(UnsupportedEncodingException ex) {}
        return output;
    }

    /**
     * Create a Revival Message from a byte array
     * 
     * @param arr supposed to be a XML serialized Revival Message
     * @return a Revival Message (if parsing was successful)
     * @throws RevivalException
     */
    public static RevivalMessage fromByteArray(byte[] arr)
            throws RevivalException {
        // The random id from the constructor survives only if the parsed XML has no "id"
        // attribute.
        RevivalMessage msg = new RevivalMessage();
        ByteArrayInputStream bins = new ByteArrayInputStream(arr);

        /* parse the root element and read the message from it */
        Node root = Xml.rootElementFromInputStream(bins);
        msg.fromXml(root);
        return msg;
    }

    /**
     * Parse an RevivalMessage
     * 
     * @param root root revival message element
     * @throws RevivalException
     */
    public void fromXml(Node root) throws RevivalException {
        Element el = null;
        String name = null;
    
        // Anything other than a node named "message" ends in the RevivalException at the end of
        // this method.
        if (root != null && root.getNodeName().equals("message")) {

            if (root.getNodeType() != Node.ELEMENT_NODE)
                throw new RevivalException("Internal error");
            el = (Element) root;
            // "method" takes precedence; a verb read from "response" does not set the reply flag,
            // which only "rid" does.
            name = el.getAttribute("method");
            if (TextUtils.isEmpty(name))
                name = el.getAttribute("response");
            if (TextUtils.isEmpty(name))
                throw new RevivalException(
                        "Message contains no method/response name");
            else
                verb = name;

            // Source and destination are mandatory; a malformed value makes UUID.fromString throw
            // IllegalArgumentException rather than RevivalException.
            name = el.getAttribute("source");
            if (TextUtils.isEmpty(name))
                throw new RevivalException("Message has no source");
            else
                source = UUID.fromString(name);

            name = el.getAttribute("dest");
            if (TextUtils.isEmpty(name))
                throw new RevivalException("Message has no destination");
            else
                destination = UUID.fromString(name);

            // Id, rid, reply and time are optional; when absent the constructor defaults remain.
            name = el.getAttribute("id");
            if (!TextUtils.isEmpty(name))
                messageId = UUID.fromString(name);

            name = el.getAttribute("rid");
            if (!TextUtils.isEmpty(name))
                setReplyFromMessageId(UUID.fromString(name));

            name = el.getAttribute("reply");
            // The comparison ignores case, so "TRUE" gives true and any other value gives false.
            if (!TextUtils.isEmpty(name))
                wantReply = name.toLowerCase().equals("true");
            
            name = el.getAttribute("time");
            // A non-numeric value makes Long.parseLong throw NumberFormatException.
            if (!TextUtils.isEmpty(name))
                timeStamp = Long.parseLong(name);

            // A missing format attribute, or an unknown value, leaves the format as XML.
            el = Xml.findFirstElementByName("payload", el);
            if (el != null) {
                int format = 0; /* xml */

                name = el.getAttribute("format");

                if (!TextUtils.isEmpty(name)) {
                    name = name.toLowerCase();
                    if (name.equals("xml"))
                        format = 0;
                    else if (name.equals("txt"))
                        format = 2;
                    else if (name.equals("bin"))
                        format = 1;
                }

                switch (format) {
                case 0: /* xml */
                    name = Xml.elementToString(el, false);
                    // The stored length is the character count, not the doubled value setPayload
                    // derives for -1.
                    setPayload(name, name.length(), format);
                    break;
                case 2: /* text */
                    name = Xml.getElementTextValue(el);
                    setPayload(name, name.length(), format);
                    break;
                case 1: /* binary */
                    name = Xml.getElementTextValue(el);
                    // An empty binary element leaves the payload null, so the message is treated
                    // as having none.
                    if (name.length() > 0) {
                        byte[] arr = Util.decodeBase64(name);
                        setPayload(arr, arr.length, format);
                    }
                    break;
                }
            }
            // Reached only when every required attribute was parsed.
            setMessageResult(1);
        } else {
            throw new RevivalException("Xml contains no message node");
        }
    }

    /**
     * Utility function to create a reply message
     * 
     * @param result as defined in IRevivalMessage result codes
     * @param request Original message to which we can respond
     * @param createPayload copy the payload of the request into the reply
     * @return a Reply message to original request
     */
    public static RevivalMessage createReplyMessageFromResult(
            int result,
            final IRevivalMessage request, 
            boolean createPayload) {
        RevivalMessage reply = null;
        if (request != null) {
        	// The request itself is modified, and the reply's result is copied back from it.
        	request.setMessageResult(result);
            // Source and destination are swapped so the reply travels back to the sender.
            reply = new RevivalMessage(request.getDestination(),
                    request.getSource());
            reply.setVerb(request.getVerb());
            reply.setReplyFromMessageId(request.getMessageId());
            reply.setWantReply(false);
            reply.setMessageResult(request.getMessageResult());
            reply.setTag(request.getTag());

            int cnt = request.getRetryCount();
            /* a failed-retry result becomes a final failure when no retries are left */
            if(request.getMessageResult() == 2){
            	// For example, with result 2 and retryCount 2, a routing count of 3 turns the
            	// reply's result into 3, while a count of 2 keeps it at 2; with retryCount 0 it
            	// always becomes 3.
            	if(cnt == 0) {
            		reply.setMessageResult(3);
            	} else {
            		if(request.getRoutingCount() > cnt) {
            			reply.setMessageResult(3);
            		}
            	}
            }

            if (createPayload) {
                /* copy the stored payload, without the wrapping added by getPayload() */
                Object copied = (request instanceof RevivalMessage)
                        ? ((RevivalMessage) request).payload : request.getPayload();
                // Length and format are copied unchanged; a length of -1 makes setPayload derive
                // it again from the text.
                reply.setPayload(copied,
                        request.getPayloadLength(), request.getPayloadFormat());
            }
        }
        // A null request yields a null reply.
        return reply;
    }
}
