package app.core;

import java.util.ArrayList;

public final class Template {
    public String localId;
    public String serverId;
    public String name;
    public int revision;
    public final ArrayList<Stage> stages = new ArrayList<>();

    /**
     * Each new template gets a fresh local id and an empty server id. The stages are copied.
     */
    public Template(String name, ArrayList stages) {
        this.localId = PlanStore.newDeviceId("template");
        this.serverId = "";
        this.name = name;
        this.stages.addAll(PlanStore.copyStages(stages, false));
    }
}
