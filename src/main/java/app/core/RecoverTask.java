/*
 * Mutable description of a recovery command; each new instance gets a random recover_ id and an
 * empty sourceTaskId, and callers fill in the rest.
 */
package app.core;

import java.util.UUID;

import org.json.JSONObject;

public final class RecoverTask {
    public String taskId;
    public String sourceTaskId;
    public String type;
    public String localId;
    public String remoteId;
    public int version;
    public JSONObject payload;

    public RecoverTask() {
        this.taskId = "recover_" + UUID.randomUUID().toString();
        this.sourceTaskId = "";
    }
}
