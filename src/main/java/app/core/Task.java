package app.core;

import java.util.ArrayList;
import java.util.List;

public final class Task {
    public String label;
    public String note;
    public String name;
    public String description;
    public boolean pinned;
    public boolean expanded;
    public boolean archivedFlag;
    public long updatedAt;
    public String tagOne;
    public String tagTwo;
    public int priority;
    public final ArrayList<Stage> stages = new ArrayList<>();
    public final ArrayList<Stage> undoStages = new ArrayList<>();

    /**
     * Each new task gets a fresh local id and an empty server id. The stages are copied, so a null
     * or immutable list is fine.
     */
    public Task(String title, String subtitle, List stages, boolean urgent) {
        this.label = PlanStore.newDeviceId("task");
        this.note = "";
        this.name = title;
        this.description = subtitle;
        this.pinned = urgent;
        this.tagOne = "";
        this.tagTwo = "";
        if (stages != null) {
            this.stages.addAll(stages);
        }
    }
}
