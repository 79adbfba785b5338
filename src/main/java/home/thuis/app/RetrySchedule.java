package home.thuis.app;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/** Turns a server's Retry-After hints and the failure count into a wait in seconds. */
final class RetrySchedule {
    /**
     * The header is either delta-seconds or an HTTP date, taken against now and rounded up. An
     * unreadable or absent header counts as 0. The larger of header and body wins, never below 0.
     */
    static int seconds(String retryAfterHeader, int bodySeconds, long now) {
        long header = 0;
        if (retryAfterHeader != null) {
            String value = retryAfterHeader.trim();
            try {
                if (value.matches("[0-9]+")) header = Long.parseLong(value);
                else header = (ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() - now + 999) / 1000;
            } catch (Exception ignored) { header = 0; }
        }
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, Math.max(header, bodySeconds)));
    }

    /**
     * 30 s, doubled for each prior failure after the first, at most one hour. Under backpressure
     * the server's retryAfterSeconds is the least wait.
     */
    static int delaySeconds(boolean backpressure, int retryAfterSeconds, int priorFailures) {
        int delay = (int) Math.min(3600, 30L << Math.min(7, Math.max(0, priorFailures - 1)));
        return backpressure ? Math.max(delay, retryAfterSeconds) : delay;
    }
}
