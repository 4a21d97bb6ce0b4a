/*
 * Keeps update-verification state in one Object field whose type depends on the constructor. The
 * Context constructor stores SharedPreferences, and the map constructor stores a map from key id
 * to EC public key. acceptSequence, consumeResumeFlag and saveStatus cast store to
 * SharedPreferences, while verifyEnvelope casts it to a map. An instance therefore supports only
 * the methods that match how it was built; the other cast throws ClassCastException.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateVerifier {
    /** SharedPreferences for the preference constructors, a key id to PublicKey map for the key constructor. */
    public final Object store;

    public UpdateVerifier(Object store) { this.store = store; }

    public UpdateVerifier(Context context) {
        store = context.getApplicationContext().getSharedPreferences("moyu_update", Context.MODE_PRIVATE);
    }

    /**
     * Each value must be a Base64 X.509 encoding of an EC key with a 256-bit field. Bad Base64, a
     * non-EC key or another curve size makes the whole constructor throw IllegalStateException. An
     * empty map yields an instance that rejects every key id.
     */
    public UpdateVerifier(HashMap keys) {
        store = new HashMap<String, PublicKey>();
        try {
            KeyFactory factory = KeyFactory.getInstance("EC");
            for (Map.Entry entry : (Set<Map.Entry>) keys.entrySet()) {
                byte[] encoded = Base64.getDecoder().decode((String) entry.getValue());
                PublicKey key = factory.generatePublic(new X509EncodedKeySpec(encoded));
                if (!(key instanceof ECPublicKey) || ((ECPublicKey) key).getParams().getCurve().getField().getFieldSize() != 256)
                    throw new IllegalArgumentException("update key must be ECDSA P-256");
                ((HashMap) store).put(entry.getKey(), key);
            }
        } catch (GeneralSecurityException | IllegalArgumentException error) {
            throw new IllegalStateException("invalid update key", error);
        }
    }

    /**
     * Accepts a sequence equal to or above the highest stored for the channel, and stores it only
     * when higher. With 7 stored, 6 returns false, 7 returns true and leaves 7, and 9 returns true
     * and stores 9. An unseen channel starts at 0, so negative sequences are rejected.
     */
    public synchronized boolean acceptSequence(String channel, long sequence) {
        String token = "highest_sequence_" + channel;
        long current = ((SharedPreferences) store).getLong(token, 0L);
        Pattern pattern = UpdateManifest.CHANNEL_PATTERN;
        if (sequence < current) return false;
        if (sequence > current) ((SharedPreferences) store).edit().putLong(token, sequence).apply();
        return true;
    }

    public synchronized boolean consumeResumeFlag() {
        boolean value = ((SharedPreferences) store).getBoolean("resume_after_permission", false);
        // commit writes synchronously, so the flag is cleared before true is returned and the next
        // call returns false.
        if (value) ((SharedPreferences) store).edit().putBoolean("resume_after_permission", false).commit();
        return value;
    }

    /**
     * Expects UTF-8 JSON with the fixed format tag and string keyId, payload and signature fields.
     * It Base64-decodes the payload and signature, then checks a SHA256withECDSA signature over
     * the decoded payload with the key for keyId. Parse and format problems raise code 4, and key
     * or signature problems raise code 3.
     */
    public byte[] verifyEnvelope(byte[] rawEnvelope) throws UpdateException {
        String keyId;
        byte[] payload, signature;
        try {
            JSONObject object = new JSONObject(new String(rawEnvelope, StandardCharsets.UTF_8));
            if (!"moyu-update-envelope-1".equals(object.opt("format"))) throw new UpdateException(4, "unknown envelope format");
            Object keyValue = object.opt("keyId"); Object payloadValue = object.opt("payload"); Object sigValue = object.opt("signature");
            if (!(keyValue instanceof String) || !(payloadValue instanceof String) || !(sigValue instanceof String))
                throw new UpdateException(4, "incomplete envelope");
            keyId = (String) keyValue; payload = Base64.getDecoder().decode((String) payloadValue); signature = Base64.getDecoder().decode((String) sigValue);
        } catch (JSONException | IllegalArgumentException e) { throw new UpdateException(4, "unreadable envelope", e); }
        PublicKey key = (PublicKey) ((HashMap) store).get(keyId);
        if (key == null) throw new UpdateException(3, "unknown key id");
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(payload);
            if (!verifier.verify(signature)) throw new UpdateException(3, "bad signature");
        } catch (GeneralSecurityException error) { throw new UpdateException(3, "signature check failed", error); }
        return payload;
    }

    public void saveStatus(String status) {
        ((SharedPreferences) store).edit().putString("last_status", status == null ? "" : status).apply();
    }
}
