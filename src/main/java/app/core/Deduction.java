package app.core;

public final class Deduction {
    public double amount;
    public String title;
    public String reason;
    public String id;
    public String category;
    public int order;

    /**
     * Each new deduction gets a fresh id, an empty category and order 0. A null or blank reason
     * becomes the placeholder text.
     */
    public Deduction(double amount, String title, String reason) {
        this.category = "";
        this.order = 0;
        this.id = PlanStore.newDeviceId("deduction");
        this.title = PlanStore.normalizeDate(title, true);
        this.amount = amount;
        this.reason = reason == null ? "" : reason.trim();
        if (this.reason.isEmpty()) {
            this.reason = "未填写原因";
        }
    }
}
