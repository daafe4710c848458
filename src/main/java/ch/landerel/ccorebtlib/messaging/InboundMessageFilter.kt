/*
 * Sorts each inbound network response message by behaviour: messages that carry obsInitialization
 * are held back as RESTRAIN, and all others are forwarded.
 */
package ch.landerel.ccorebtlib.messaging

import ch.landerel.ccorebtlib.networking.responseEntities.NetworkResponseMessage

class InboundMessageFilter() {
    enum class MessageBehavior {
        FORWARD, RESTRAIN, DISCARD
    }

    internal fun behaviorForMessage(message: NetworkResponseMessage): MessageBehavior {

        if (message.obsInitialization != null) {
            return MessageBehavior.RESTRAIN
        }
        return MessageBehavior.FORWARD
    }
}
