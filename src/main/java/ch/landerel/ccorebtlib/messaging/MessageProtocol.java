/*
 * Base for outgoing protocol messages: subclasses set header and messageId and implement
 * encoded(). The base class adds accessors, an int-narrowed KMessageId copy of the id, and a
 * toString built from the protocol type and the encoded length.
 */
package ch.landerel.ccorebtlib.messaging;

import ch.landerel.ccorebtlib.networking.KMessageId;
import ch.landerel.ccorebtlib.networking.MessageId;

public abstract class MessageProtocol {
    public MessageHeader header;
    public MessageId messageId;

    public MessageHeader getHeader() {
        return header;
    }

    public KMessageId getKMessageId() {
        return new KMessageId((int) messageId.getIdentifier(), (int) messageId.getOrganisationId(), (int) messageId.getVehicleId());
    }

    public MessageId getMessageId() {
        return messageId;
    }

    public abstract byte[] encoded();

    public String toString() {
        return this.header.getProtocolType() +": " + this.encoded().length + " bytes";
    }
}
