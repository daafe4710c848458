/*
 * Builds an END_RES remote-function command for one vehicle and one user, ready to be encoded. The
 * constructor creates a MessageRemoteFunction from the call index, the organisation and vehicle
 * ids as strings, and the request id bytes. It then adds the user id, with its bytes reversed, as
 * the function parameter. encoded and underlayingProtocol both delegate to that same function
 * object.
 */
package ch.landerel.ccorebtlib.messaging.commands

import ch.landerel.ccorebtlib.entities.User
import ch.landerel.ccorebtlib.entities.UserId
import ch.landerel.ccorebtlib.entities.internal.CarIdentifier
import ch.landerel.ccorebtlib.messaging.Command
import ch.landerel.ccorebtlib.messaging.MessageProtocol
import ch.landerel.ccorebtlib.messaging.MessageRemoteFunction
import ch.landerel.ccorebtlib.utils.Converter

class EndReservation(user: User, carIdentifier: CarIdentifier, requestId: Int, index: Int) :
    Command {
    internal var function: MessageRemoteFunction
    internal val userId: UserId

    init {
        function = MessageRemoteFunction(
            index,
            MessageRemoteFunction.Function.END_RES,
            carIdentifier.organisationId.toString(),
            carIdentifier.vehicleId.toString(),
            Converter.intToBytes(requestId)
        )
        userId = user.userId

        // This must run after userId is assigned, because reversedUserIdBytes reads that field.
        function.addFunctionParameters(reversedUserIdBytes())
    }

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
