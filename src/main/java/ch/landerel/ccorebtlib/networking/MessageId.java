package ch.landerel.ccorebtlib.networking;

/**
 * Identifies a message: its index and the car (organisation, vehicle) it goes to or comes from.
 */
public class MessageId {
    private final long mIdentifier;
    private final long mOrganisationId;
    private final long mVehicleId;

    public MessageId(long identifier, long organisationId, long vehicleId) {
        mIdentifier = identifier;
        mOrganisationId = organisationId;
        mVehicleId = vehicleId;
    }

    public long getIdentifier() {
        return mIdentifier;
    }

    public long getOrganisationId() {
        return mOrganisationId;
    }

    public long getVehicleId() {
        return mVehicleId;
    }
}
