/*
 * Input filter for numeric text fields. It checks only the newly inserted text. In digits-only
 * mode it keeps ASCII 0 to 9. Otherwise it hands the text to SyncHelper.stripControlChars with the
 * decimal flag. When nothing was removed it returns null, so the editor keeps the original input
 * with its spans.
 */
package app.core;

import android.text.InputFilter;
import android.text.Spanned;

public final class NumberInputFilter implements InputFilter {
    public final boolean allowDecimal;
    public final boolean digitsOnly;

    public NumberInputFilter(boolean allowDecimal, boolean digitsOnly) {
        this.allowDecimal = allowDecimal;
        this.digitsOnly = digitsOnly;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, android.text.Spanned dest, int dstart, int dend) {
        // Only the inserted range is checked, so text already in the field is never filtered
        // again.
        CharSequence input = source.subSequence(start, end);
        String output = digitsOnly
                ? stripNonDigits(input)
                : SyncHelper.stripControlChars(input, allowDecimal);
        // 内容未被过滤时返回 null，保留原输入。
        if (output.length() == input.length()) return null;
        return output;
    }

    private static String stripNonDigits(CharSequence value) {
        // Null input gives an empty result, so the caller always gets a string back.
        if (value == null) return "";
        StringBuilder output = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char allowed = value.charAt(i);
            if (allowed >= '0' && allowed <= '9') output.append(allowed);
        }
        return output.toString();
    }
}
