/*
 * Plain record of one stage: local and server ids, revision, content, due date with its day
 * offset, commission, completion and deletion state. Only the constructor and hasCompletedDate
 * hold logic.
 */
package app.core;

public final class Stage {
    public String localId;
    public String serverId;
    public int revision;
    public String content;
    public String dueDate;
    public double commissionAmount;
    public String completedDate;
    public int sortOrderHint;
    public long deletedAt;
    public boolean deleted;
    public int dueOffsetDays;
    public String label;

    /**
     * Each new stage gets a fresh local id, no server id, no completion date and no original index
     * (Integer.MAX_VALUE).
     */
    public Stage(double commissionAmount, String content, String dueDate) {
        this.localId = PlanStore.newDeviceId("stage");
        this.serverId = "";
        this.commissionAmount = commissionAmount;
        this.content = content;
        this.dueDate = dueDate;
        this.completedDate = "";
        this.sortOrderHint = Integer.MAX_VALUE;
        // Computed once from dueDate here; a later change to dueDate leaves this offset as it was.
        this.dueOffsetDays = PlanStore.daysUntilDate(dueDate);
    }

    public boolean hasCompletedDate() {
        // null and empty both count as not completed.
        return completedDate != null && !completedDate.isEmpty();
    }
}
