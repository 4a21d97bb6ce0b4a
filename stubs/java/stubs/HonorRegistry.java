package stubs;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Stand-in for the data service's Honor "Global Reach" registration, PUT
 * /api/honor/global-reach/registration {deviceId, uuid, clientMutationId} with a Bearer access
 * token, as AccountTask kind 0 sends it. One registry per {@link StandInServer}, reached from its
 * route(). It keeps (user, deviceId) -> uuid. A clientMutationId is applied once: sent again with
 * the same request it gets the same answer and changes nothing; with another request it gets 409
 * client_mutation_id_conflict. 422 for a blank uuid or mutation id, 403 for a deviceId that is not
 * the token's device. A test may set {@link #refuseWith} to make every registration fail with
 * that status.
 */
public final class HonorRegistry {
    private static final Map<StandInServer, HonorRegistry> REGISTRIES = new WeakHashMap<>();

    final Map<String, String> uuids = new HashMap<>();
    final Map<String, String> mutations = new HashMap<>();
    /** Registration requests received, refused ones included. */
    public volatile int calls;
    /** A status (e.g. 409) every registration fails with; 0 for none. */
    public volatile int refuseWith;

    public static synchronized HonorRegistry of(StandInServer server) {
        return REGISTRIES.computeIfAbsent(server, key -> new HonorRegistry());
    }

    /** The uuid registered for the user's device, or null. */
    public synchronized String uuidOf(String userId, String deviceId) {
        return uuids.get(userId + "\n" + deviceId);
    }

    synchronized JSONObject register(StandInServer.DeviceSession session, JSONObject in) throws StandInServer.Failure {
        calls++;
        if (refuseWith != 0) {
            throw StandInServer.fail(refuseWith, "honor_registration_refused");
        }
        String deviceId = StandInServer.trim(in.optString("deviceId"));
        String uuid = StandInServer.trim(in.optString("uuid"));
        String mutationId = StandInServer.trim(in.optString("clientMutationId"));
        if (uuid.isEmpty() || mutationId.isEmpty()) {
            throw StandInServer.fail(422, "invalid_registration");
        }
        if (!deviceId.equals(session.deviceId)) {
            throw StandInServer.fail(403, "device_mismatch");
        }
        String key = session.userId + "\n" + deviceId;
        String request = key + "\n" + uuid;
        String earlier = mutations.putIfAbsent(mutationId, request);
        if (earlier != null && !earlier.equals(request)) {
            throw StandInServer.fail(409, "client_mutation_id_conflict");
        }
        if (earlier == null) {
            uuids.put(key, uuid);
        }
        return StandInServer.json("registered", true, "deviceId", deviceId, "clientMutationId", mutationId);
    }
}
