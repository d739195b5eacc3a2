/*
 * Checked exception that rejects a backup file and carries a reason code and a count, which
 * userMessage turns into the Persian text shown to the user.
 */
package app.backup;

/** Refusal of a backup file; the code picks the message shown to the user. */
public final class BackupException extends Exception {
    public final String code; public final int count;
    /**
     * A null reason becomes an empty code, so userMessage falls to its default text instead of
     * throwing on a null switch.
     */
    public BackupException(int count, String reason) { super(reason); code = reason == null ? "" : reason; this.count = count; }
    public final String userMessage() {
        switch (code) {
            case "not-ready": return "دفتر هنوز آماده نیست؛ چند لحظه بعد دوباره امتحان کن.";
            case "damaged": return "فایل پشتیبان آسیب دیده یا تغییر کرده است.";
            case "big": return "این فایل برای پشتیبان عیار بیش از حد بزرگ است.";
            case "key": return "این پشتیبان با این حساب باز نمی\u200cشود.";
            case "account": return "این پشتیبان مال حساب دیگری است.";
            // Only this case uses count, converted to Persian digits before it is placed in the
            // message.
            case "pending": return FontUtils.toPersianDigits(String.valueOf(count))
                      + " ثبت همگام\u200cنشده روی این دستگاه هست؛ اول همگام\u200cسازی کن (به اینترنت وصل شو)، بعد بازیابی کن.";
            default: return "این فایل پشتیبان عیار نیست.";
        }
    }
}
