/*
 * Holds two regular expressions, each an alternation of date phrases joined with "|" and compiled
 * once when the class loads.
 */
package app.core;

import java.util.regex.Pattern;
import java.util.stream.Collectors;

public abstract class DatePatterns {

    /**
     * Matches yyyy-m-d dates, month-day forms, weekday names with or without a week prefix, and
     * the three single-day words. The pattern is unanchored, so find() locates these anywhere in
     * the text.
     */
    public static final Pattern DATE_PATTERN = Pattern.compile(java.util.Arrays.asList(
            "[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}",
            "[0-9]{1,2}月[0-9]{1,2}[日号]?",
            "(?:下周|本周|这周)[一二三四五六日天]",
            "(?:周|星期)[一二三四五六日天]",
            "今天",
            "明天",
            "后天"
    ).stream()
            .collect(Collectors.joining("|")));

    /**
     * Covers looser and relative forms: a bare year, m/d numbers separated by / . or -, and
     * Chinese-numeral months. Because the alternatives are joined without grouping, the ^ binds
     * only to the last one, so a bare day number counts only at the start of the input.
     */
    public static final Pattern RELATIVE_DATE_PATTERN = Pattern.compile(java.util.Arrays.asList(
            "大后天",
            "昨天",
            "前天",
            "下个月",
            "本月",
            "月底",
            "月末",
            "周末",
            "下星期",
            "下下周",
            "下周",
            "(?:周|星期)[0-9八九]",
            "[0-9]{4}年",
            "[0-9]{1,2}[/.-][0-9]{1,2}",
            "[一二三四五六七八九十]+月",
            "^[0-9]{1,2}[日号]"
    ).stream()
            .collect(Collectors.joining("|")));

}
