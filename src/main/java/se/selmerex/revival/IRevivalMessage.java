/*
 * Declares the operations of a routed message: its addressing by destination and source UUIDs, its
 * own id and the id of the message it replies to, a result code, a payload with its length and
 * format, retry and routing counters, a verb, whether a reply is wanted, an arbitrary tag, a time
 * stamp, a handled mark and the device id.
 */
package se.selmerex.revival;

import java.util.UUID;

/**
 * A message routed between the server, the engine and the plugins.
 * Payload formats: 0 xml, 1 binary, 2 text, 3 in-process object.
 */
public interface IRevivalMessage {
    IRevivalMessage copy();

    UUID getDestination();
    void setDestination(UUID destination);
    UUID getSource();
    UUID getMessageId();
    UUID getReplyFromMessageId();
    void setReplyFromMessageId(UUID uuid);
    boolean isReplyMessage();

    boolean getInternalMessage();
    void setInternalMessage(boolean value);
    int getMessageResult();
    void setMessageResult(int value);

    Object getPayload();
    Object setPayload(Object payload, int payloadLength, int payloadFormat);
    int getPayloadFormat();
    void setPayloadFormat(int payloadFormat);
    int getPayloadLength();

    int getRetryCount();
    void setRetryCount(int retryCount);
    int getRetryDelay();
    void setRetryDelay(int retryDelay);
    int getRoutingCount();
    boolean queryRouting();

    String getVerb();
    void setVerb(String value);
    boolean getWantReply();
    void setWantReply(boolean wantReply);
    Object getTag();
    void setTag(Object tag);
    long getTimeStamp();
    void setHandled();
    boolean isHandled();
    void setDeviceId(DeviceId deviceId);
}
