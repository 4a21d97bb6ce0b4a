package app.core;

public final class Deduction {
    public double amount;
    public String date;
    public String reason;
    public String id;
    public String serverId;
    public int revision;

    /**
     * Each new deduction gets a fresh id, an empty server id and revision 0. A null or blank reason
     * becomes the placeholder text.
     */
    public Deduction(double amount, String date, String reason) {
        this.serverId = "";
        this.revision = 0;
        this.id = PlanStore.newDeviceId("deduction");
        this.date = PlanStore.normalizeDate(date, true);
        this.amount = amount;
        this.reason = reason == null ? "" : reason.trim();
        if (this.reason.isEmpty()) {
            this.reason = "未填写原因";
        }
    }
}
