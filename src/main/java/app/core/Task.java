package app.core;

import java.util.ArrayList;
import java.util.List;

public final class Task {
    public String localId;
    public String serverId;
    public String title;
    public String subtitle;
    public boolean urgent;
    public boolean done;
    public boolean paused;
    public long pausedAt;
    public String pauseReason;
    public String pauseReviewDate;
    public int revision;
    public final ArrayList<Stage> stages = new ArrayList<>();
    public final ArrayList<Stage> undoStages = new ArrayList<>();

    /**
     * Each new task gets a fresh local id and an empty server id. The stages are copied, so a null
     * or immutable list is fine.
     */
    public Task(String title, String subtitle, List stages, boolean urgent) {
        this.localId = PlanStore.newDeviceId("task");
        this.serverId = "";
        this.title = title;
        this.subtitle = subtitle;
        this.urgent = urgent;
        this.pauseReason = "";
        this.pauseReviewDate = "";
        if (stages != null) {
            this.stages.addAll(stages);
        }
    }
}
