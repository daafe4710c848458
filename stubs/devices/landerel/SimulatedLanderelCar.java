// Stand-in device: a car with the landerel on-board unit (no such hardware on these machines).
package devices.landerel;

import ch.landerel.ccorebtlib.bluetooth.BLEConfig;
import ch.landerel.ccorebtlib.messaging.DataTransfer;
import ch.landerel.ccorebtlib.messaging.MessageDataTransfer;
import ch.landerel.ccorebtlib.messaging.MessageDecoder;
import ch.landerel.ccorebtlib.messaging.MessageProtocol;
import ch.landerel.ccorebtlib.messaging.MessageRemoteFunction;
import ch.landerel.ccorebtlib.messaging.MessageRemoteFunctionAnswer;
import ch.landerel.ccorebtlib.messaging.MessageVehicleData;
import ch.landerel.ccorebtlib.messaging.MessageVehicleDataResponse;
import ch.landerel.ccorebtlib.messaging.StartFileTransferRequest;
import ch.landerel.ccorebtlib.messaging.StartFileTransferResponse;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import devices.SimulatedGattDevice;

/**
 * Advertises the car service with its ids in the manufacturer data, takes the library's messages
 * on the write characteristic and answers on the notify characteristic. Login unlocks the car for
 * the user, logout locks it and logs the user out, end reservation does the same and ends the
 * rental; vehicle data requests get a dump of the car's own state (API 007 layout), and a
 * subscription (ON_EVENT) gets a new dump whenever that state changes. Messages with a wrong tag or
 * for another car are ignored, as the unit does.
 */
public class SimulatedLanderelCar extends SimulatedGattDevice {

    /** Advertisement version: 3 offers the current GPS group and the vehicle state. */
    public static final int VERSION = 3;
    private static final int MANUFACTURER_ID = 0x0A1C;
    /** Seconds from the epoch to 2000-01-01 UTC, the unit's time base. */
    private static final long MILLENNIUM = 946684800L;

    private final int mOrganisationId;
    private final int mVehicleId;
    private final int mSerialNumber;
    private final String mName;

    private byte[] mUserId;
    private boolean mReservationRunning;
    private boolean mLocked = true;
    private boolean mIgnitionOn;
    private boolean mAnswering = true;
    private long mMileageKm = 40210;
    private long mTripStartKm = 40210;
    private long mLoginTime;
    private int mFuelPercent = 68;
    private double mLatitude = 52.5251;
    private double mLongitude = 13.3694;
    private String mFuelCardPin = "4711";
    private final List<String> mLogFiles = new ArrayList<>();
    private List<MessageVehicleData.DataGroup> mSubscription = new ArrayList<>();
    private byte[] mSubscriptionId;

    public SimulatedLanderelCar(int organisationId, int vehicleId, int serialNumber, String name) {
        mOrganisationId = organisationId;
        mVehicleId = vehicleId;
        mSerialNumber = serialNumber;
        mName = name;
        addCharacteristic(BLEConfig.BLE_CCORE_BT_SERVICE_UUID, BLEConfig.BLE_CCORE_BT_WRITE_UUID, true);
        addCharacteristic(BLEConfig.BLE_CCORE_BT_SERVICE_UUID, BLEConfig.BLE_CCORE_BT_NOTIFY_UUID, false);
        mLogFiles.add("unit log of " + name + "\n");
    }

    /**
     * The advertising data (flags, the car service, manufacturer data, name) as AD structures.
     */
    public byte[] getAdvertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        UUID service = BLEConfig.BLE_CCORE_BT_SERVICE_UUID;
        byte[] uuid = ByteBuffer.allocate(16).putLong(service.getMostSignificantBits()).putLong(service.getLeastSignificantBits()).array();
        out.write(17);
        out.write(0x07);
        for (int i = 15; i >= 0; i--) {
            out.write(uuid[i]);
        }
        byte[] manufacturer = ByteBuffer.allocate(13)
                .put((byte) MANUFACTURER_ID).put((byte) (MANUFACTURER_ID >> 8))
                .put((byte) 0)
                .put((byte) (mSerialNumber >> 16)).put((byte) (mSerialNumber >> 8)).put((byte) mSerialNumber)
                .putInt(mVehicleId).putShort((short) mOrganisationId).put((byte) VERSION).array();
        out.write(manufacturer.length + 1);
        out.write(0xFF);
        out.write(manufacturer, 0, manufacturer.length);
        byte[] name = mName.getBytes(StandardCharsets.UTF_8);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    public boolean isLocked() {
        return mLocked;
    }

    public boolean isReservationRunning() {
        return mReservationRunning;
    }

    /**
     * The logged-in user's id as hex digits, null when nobody is logged in.
     */
    public String getUserId() {
        if (mUserId == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : mUserId) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    public void setIgnitionOn(boolean on) {
        mIgnitionOn = on;
        changed();
    }

    /**
     * A car out of reach of the radio takes writes but never answers.
     */
    public void setAnswering(boolean answering) {
        mAnswering = answering;
    }

    /**
     * Drives the distance: mileage and position move, fuel goes down.
     */
    public void drive(int km) {
        mMileageKm += km;
        mLatitude += km * 0.009;
        mFuelPercent = Math.max(0, mFuelPercent - km / 10);
        changed();
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        MessageProtocol message = new MessageDecoder().decode(value);
        if (!mAnswering || message == null || message.getKMessageId().getOrganisationId() != mOrganisationId
                || message.getKMessageId().getVehicleId() != mVehicleId) {
            return;
        }
        if (message instanceof MessageRemoteFunction) {
            MessageRemoteFunction function = (MessageRemoteFunction) message;
            int result = run(function.getFunction(), function.getParameters());
            send(new MessageRemoteFunctionAnswer(id(mOrganisationId), id(mVehicleId), function.getRequestId(), function.getFunction(), result));
            if (result == 0) {
                changed();
            }
        } else if (message instanceof MessageVehicleData) {
            MessageVehicleData request = (MessageVehicleData) message;
            if (request.updateMode == MessageVehicleData.UpdateMode.ON_EVENT) {
                mSubscription = new ArrayList<>(request.dataGroups);
                mSubscriptionId = request.requestId;
            }
            if (!request.dataGroups.isEmpty()) {
                send(new MessageVehicleDataResponse(id(mOrganisationId), id(mVehicleId), request.requestId, dump(request.dataGroups)));
            }
        } else if (message instanceof StartFileTransferRequest) {
            int files = Math.min(mLogFiles.size(), ((StartFileTransferRequest) message).getMaxNumberOfFiles());
            send(new StartFileTransferResponse(id(mOrganisationId), id(mVehicleId), files, 0));
            if (files > 0) {
                sendFrame(0);
            }
        } else if (message instanceof MessageDataTransfer) {
            DataTransfer ack = new DataTransfer(((MessageDataTransfer) message).getData());
            if (ack.getFileIndex() + 1 < mLogFiles.size()) {
                sendFrame(ack.getFileIndex() + 1);
            }
        }
    }

    @Override
    protected void onDisconnected() {
        mSubscription = new ArrayList<>();
    }

    /**
     * Runs a remote function; the result code is the position in the command's result list.
     */
    private int run(MessageRemoteFunction.Function function, byte[] parameters) {
        byte[] user = new byte[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            user[i] = parameters[parameters.length - 1 - i];
        }
        switch (function) {
            case LOGIN:
                if (mUserId != null) {
                    return java.util.Arrays.equals(mUserId, user) ? 1 : 3;
                }
                if (mIgnitionOn) {
                    return 2;
                }
                mUserId = user;
                mReservationRunning = true;
                mLocked = false;
                mLoginTime = System.currentTimeMillis() / 1000;
                mTripStartKm = mMileageKm;
                return 0;
            case LOGOUT:
                if (mUserId == null) {
                    return 5;
                }
                if (mIgnitionOn) {
                    return 4;
                }
                mUserId = null;
                mLocked = true;
                return 0;
            default:
                if (!mReservationRunning) {
                    return 1;
                }
                if (mIgnitionOn) {
                    return 4;
                }
                mUserId = null;
                mLocked = true;
                mReservationRunning = false;
                return 0;
        }
    }

    /**
     * A changed state goes to the subscriber.
     */
    private void changed() {
        if (!mSubscription.isEmpty()) {
            send(new MessageVehicleDataResponse(id(mOrganisationId), id(mVehicleId), mSubscriptionId, dump(mSubscription)));
        }
    }

    private void sendFrame(int file) {
        byte[] content = mLogFiles.get(file).getBytes(StandardCharsets.UTF_8);
        byte[] frame = ByteBuffer.allocate(4 + content.length).put((byte) file).putShort((short) 0).put((byte) 1).put(content).array();
        send(new MessageDataTransfer(new DataTransfer(frame), mOrganisationId, mVehicleId));
    }

    private void send(MessageProtocol message) {
        notify(BLEConfig.BLE_CCORE_BT_NOTIFY_UUID, message.encoded());
    }

    /**
     * The groups in the order asked: group id, length, body, big-endian.
     */
    private byte[] dump(List<MessageVehicleData.DataGroup> groups) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (MessageVehicleData.DataGroup group : groups) {
            byte[] body = body(group, ByteBuffer.allocate(64));
            out.write(group.getValue());
            out.write(body.length);
            out.write(body, 0, body.length);
        }
        return out.toByteArray();
    }

    private byte[] body(MessageVehicleData.DataGroup group, ByteBuffer b) {
        long now = System.currentTimeMillis() / 1000 - MILLENNIUM;
        int ignition = mIgnitionOn ? 1 : 0;
        switch (group) {
            case DASHBOARD:
                b.putShort((short) (mMileageKm - mTripStartKm)).put((byte) 0).put((byte) mFuelPercent)
                        .put((byte) (mUserId != null ? 1 : 0)).put((byte) ignition).put((byte) 3).put((byte) 0);
                break;
            case ACCESSORY:
                b.put((byte) 1).put((byte) 1).put(bcd(mFuelCardPin));
                break;
            case ACCESSORY_STATE_LEGACY:
                b.put((byte) 1).put((byte) 1).put((byte) 1).put((byte) (mUserId != null ? 1 : 0));
                break;
            case ACCESSORY_STATE:
                b.put((byte) 0).put((byte) (mUserId != null ? 1 : 0)).put((byte) 2);
                break;
            case GPS_STATE:
            case GPS_STATE_LEGACY:
                b.putInt((int) Math.round(mLatitude * 1e7)).putInt((int) Math.round(mLongitude * 1e7)).putShort((short) 34)
                        .put((byte) 9).putInt((int) now).put((byte) 0).put((byte) 10).putShort((short) 0).putShort((short) 0);
                break;
            case GSM_CONNECTION_STATE:
                b.put((byte) 2).put((byte) 20).put((byte) 1).put((byte) 0);
                break;
            case VEHICLE_USAGE:
                byte[] user = new byte[8];
                if (mUserId != null) {
                    System.arraycopy(mUserId, 0, user, 8 - Math.min(8, mUserId.length), Math.min(8, mUserId.length));
                }
                b.putInt((int) (mUserId != null ? mLoginTime - MILLENNIUM : 0)).put((byte) 0).put((byte) (mUserId != null ? 9 : 12))
                        .put(user).putInt(0).put((byte) 0);
                break;
            case VEHICLE_STATE:
                b.put((byte) ignition).put((byte) (mLocked ? 1 : 0)).put((byte) (mLocked ? 1 : 0)).put((byte) 0)
                        .put((byte) (mLocked ? 1 : 0)).put((byte) 2).put((byte) 0).put((byte) 3).put((byte) 0)
                        .putInt((int) mMileageKm).put((byte) mFuelPercent).put((byte) 0xFF).putShort((short) 1260);
                break;
            default:
                break;
        }
        byte[] body = new byte[b.position()];
        b.flip();
        b.get(body);
        return body;
    }

    /**
     * Two digits a byte, 0xF filling the rest of four bytes.
     */
    private static byte[] bcd(String digits) {
        byte[] out = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        for (int i = 0; i < digits.length() && i < 8; i++) {
            int nibble = digits.charAt(i) - '0';
            out[i / 2] = (byte) (i % 2 == 0 ? (nibble << 4) | 0x0F : (out[i / 2] & 0xF0) | nibble);
        }
        return out;
    }

    private static String id(int value) {
        return String.valueOf(value);
    }
}
