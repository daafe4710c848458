/*
 * Round-trips the library's messages through MessageDecoder: each command or request is encoded to
 * bytes, decoded again and checked field by field, and answers are also mapped by
 * decodeCommandAnswer to typed responses. One decoder serves every case, and all messages use
 * organisation 17 and vehicle 4711, so the decoded ids can be compared.
 */
package ch.landerel.ccorebtlib.messaging

import ch.landerel.ccorebtlib.entities.AppKey
import ch.landerel.ccorebtlib.entities.User
import ch.landerel.ccorebtlib.entities.internal.CarIdentifier
import ch.landerel.ccorebtlib.messaging.commands.EndReservation
import ch.landerel.ccorebtlib.messaging.commands.Login
import ch.landerel.ccorebtlib.messaging.commands.Logout
import ch.landerel.ccorebtlib.utils.Converter

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MessageCodingTest {
    private val decoder = MessageDecoder()

    @Test
    fun commandsAndVehicleDataRequestsRoundTrip() {
        // The four distinct digit pairs, 12 34 56 78, make the order of the parameter bytes
        // checked in the loop unambiguous.
        val user = User.create("12345678", AppKey.create("key")!!)!!
        val car = CarIdentifier(17, 4711)
        // Each command is paired with the function code its decoded message must carry; all three
        // share user, car and request id 7, so one loop checks them alike.
        val commands = listOf(
            Login(user, car, 7, 0) to MessageRemoteFunction.Function.LOGIN,
            Logout(user, car, 7, 0) to MessageRemoteFunction.Function.LOGOUT,
            EndReservation(user, car, 7, 0) to MessageRemoteFunction.Function.END_RES
        )
        for ((command, function) in commands) {
            val decoded = decoder.decode(command.encoded()) as MessageRemoteFunction
            assertEquals(function, decoded.function)
            // The request id 7 comes back as the four bytes Converter.intToBytes gives, so the
            // check holds whatever byte order that converter uses.
            assertArrayEquals(Converter.intToBytes(7), decoded.requestId)
            // The user id goes out byte-reversed.
            assertArrayEquals(byteArrayOf(0x78, 0x56, 0x34, 0x12), decoded.parameters)
            assertEquals(17, decoded.kMessageId.organisationId)
            assertEquals(4711, decoded.kMessageId.vehicleId)
        }

        val groups = listOf(MessageVehicleData.DataGroup.DASHBOARD, MessageVehicleData.DataGroup.ACCESSORY)
        // Here organisation and vehicle are passed as strings, and the request id as four raw
        // bytes that must come back unchanged.
        val request = MessageVehicleData(0, "17", "4711", byteArrayOf(1, 2, 3, 4), groups, MessageVehicleData.UpdateMode.ON_EVENT)
        val decoded = decoder.decode(request.encoded()) as MessageVehicleData
        assertEquals(groups, decoded.dataGroups)
        assertEquals(MessageVehicleData.UpdateMode.ON_EVENT, decoded.updateMode)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), decoded.requestId)

        // A changed byte breaks the header tag, so the message is dropped.
        val tampered = request.encoded().also { it[it.size - 1] = 0x07 }
        assertNull(decoder.decode(tampered))
    }

    @Test
    fun answersDecodeToCommandResults() {
        // Encodes an answer with the given result code, decodes it, and lets decodeCommandAnswer
        // turn it into the response type for the function.
        fun answer(function: MessageRemoteFunction.Function, code: Int): CommandResponse? {
            val bytes = MessageRemoteFunctionAnswer("17", "4711", byteArrayOf(0, 0, 0, 7), function, code).encoded()
            return decoder.decodeCommandAnswer(decoder.decode(bytes) as MessageRemoteFunctionAnswer)
        }
        // Each Result is sent as its ordinal, so code 0 must map to the first value, 1 to the
        // second, and so on.
        for (result in CommandLoginResponse.Result.values()) {
            assertEquals(result, (answer(MessageRemoteFunction.Function.LOGIN, result.ordinal) as CommandLoginResponse).result)
        }
        for (result in CommandLogoutResponse.Result.values()) {
            assertEquals(result, (answer(MessageRemoteFunction.Function.LOGOUT, result.ordinal) as CommandLogoutResponse).result)
        }
        for (result in CommandEndReservationResponse.Result.values()) {
            assertEquals(result, (answer(MessageRemoteFunction.Function.END_RES, result.ordinal) as CommandEndReservationResponse).result)
        }
        // A code of 200 matches no Result: the response still has the login type, but its result
        // is null.
        assertNull((answer(MessageRemoteFunction.Function.LOGIN, 200) as CommandLoginResponse).result)

        val dump = byteArrayOf(0x1A, 1, 2)
        val data = decoder.decode(MessageVehicleDataResponse("17", "4711", byteArrayOf(0, 0, 0, 7), dump).encoded())
        assertArrayEquals(dump, (data as MessageVehicleDataResponse).getVehicleData())

        val start = decoder.decode(StartFileTransferResponse("17", "4711", 3, 0).encoded()) as StartFileTransferResponse
        assertEquals(3, start.numberOfFiles)
        // Frame bytes: file index 2, then frame index 0x01 0x02 read high byte first as 0x0102,
        // then flag 1 for the last frame, then the content 'a'.
        val frame = DataTransfer(byteArrayOf(2, 0x01, 0x02, 1, 'a'.code.toByte()))
        val received = DataTransfer((decoder.decode(MessageDataTransfer(frame, 17, 4711).encoded()) as MessageDataTransfer).data)
        assertEquals(2, received.fileIndex)
        assertEquals(0x0102, received.frameIndex)
        assertTrue(received.isLastFrame)
        assertArrayEquals(byteArrayOf('a'.code.toByte()), received.content)
    }
}
