/*
 * Builds a LOGIN remote-function command that addresses one vehicle for one user. The constructor
 * creates a MessageRemoteFunction from the call index, the organisation and vehicle ids as
 * strings, and the converted request id. It then attaches the user id bytes in reverse order as a
 * parameter. encoding and protocol access both go through that single function object.
 */
package ch.landerel.ccorebtlib.messaging.commands

import ch.landerel.ccorebtlib.entities.User
import ch.landerel.ccorebtlib.entities.UserId
import ch.landerel.ccorebtlib.entities.internal.CarIdentifier
import ch.landerel.ccorebtlib.messaging.Command
import ch.landerel.ccorebtlib.messaging.MessageProtocol
import ch.landerel.ccorebtlib.messaging.MessageRemoteFunction
import ch.landerel.ccorebtlib.utils.Converter

class Login(user: User, carIdentifier: CarIdentifier, requestId: Int, index: Int) :
    Command {
    internal var function: MessageRemoteFunction
    internal val userId: UserId

    init {
        function = MessageRemoteFunction(
            index,
            MessageRemoteFunction.Function.LOGIN,
            carIdentifier.organisationId.toString(),
            carIdentifier.vehicleId.toString(),
            Converter.intToBytes(requestId)
        )
        userId = user.userId
        // This call relies on userId being set on the line above.
        function.addFunctionParameters(reversedUserIdBytes())
    }

    /**
     * Returns a new array holding the user id bytes in reverse order, so [0x01, 0x02, 0x03]
     * becomes [0x03, 0x02, 0x01]. An empty id gives an empty array.
     */
    private fun reversedUserIdBytes(): ByteArray {
        var reversedUserIdBytes = byteArrayOf()
        val reverseBytes = userId.bytes.reversedArray()
        for (reverseByte in reverseBytes) {
            reversedUserIdBytes = reversedUserIdBytes.plus(reverseByte)
        }
        return reversedUserIdBytes
    }

    override fun encoded(): ByteArray = function.encoded()

    override fun underlayingProtocol(): MessageProtocol = function
}
