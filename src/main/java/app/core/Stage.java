package app.core;

public final class Stage {
    public String kind;
    public String note;
    public int minutes;
    public String name;
    public String rawSpec;
    public double weight;
    public String key;
    public int originalIndex;
    public long doneAt;
    public boolean done;
    public int sortOrder;
    public String label;

    /**
     * Each new stage gets a fresh local id, no server id, no completion date and no original index
     * (Integer.MAX_VALUE).
     */
    public Stage(double weight, String name, String rawSpec) {
        this.kind = PlanStore.newDeviceId("stage");
        this.note = "";
        this.weight = weight;
        this.name = name;
        this.rawSpec = rawSpec;
        this.key = "";
        this.originalIndex = Integer.MAX_VALUE;
        this.sortOrder = PlanStore.daysUntilDate(rawSpec);
    }

    public boolean hasKey() {
        return key != null && !key.isEmpty();
    }
}
