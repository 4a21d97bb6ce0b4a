package app.core;

/**
 * Result of parsing a quick-record note. status 1: one leading date was recognised, 2: no date at
 * all, 3: the date could not be resolved. deadline is ISO yyyy-MM-dd for status 1, else null.
 */
public final class ParseResult {
    public final int status;
    public final String title;
    public final String deadline;

    public ParseResult(int status, String title, String deadline) {
        this.status = status;
        this.title = title;
        this.deadline = deadline;
    }
}
