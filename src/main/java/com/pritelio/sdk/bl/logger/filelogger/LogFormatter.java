/*
 * Turns a log priority, an optional tag and an optional message into one line of text. The
 * companion's EMPTY formatter ignores both priority and tag.
 */
package com.pritelio.sdk.bl.logger.filelogger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LogFormatter {

    @NotNull
    Companion Companion = new Companion();

    @NotNull
    String format(int priority, @Nullable String tag, @Nullable String message);

    final class Companion {

        @NotNull
        public final LogFormatter getEMPTY() {
            // Each call builds a new anonymous formatter instead of returning a shared instance.
            return new LogFormatter() {
                @Override
                @NotNull
                public String format(int priority, @Nullable String tag, @Nullable String message) {
                    // String concatenation turns a null message into the text "null" rather than
                    // throwing.
                    return "" + message;
                }
            };
        }
    }
}
