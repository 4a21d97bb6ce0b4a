package app.core;

import java.util.ArrayList;

public final class Template {
    public String label;
    public String note;
    public String name;
    public int sortOrder;
    public final ArrayList<Stage> stages = new ArrayList<>();

    /**
     * Each new template gets a fresh local id and an empty server id. The stages are copied.
     */
    public Template(String name, ArrayList stages) {
        this.label = PlanStore.newDeviceId("template");
        this.note = "";
        this.name = name;
        this.stages.addAll(PlanStore.copyStages(stages, false));
    }
}
