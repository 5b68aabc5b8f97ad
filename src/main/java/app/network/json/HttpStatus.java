package app.network.json;

import org.jetbrains.annotations.Nullable;

/**
 * HTTP response status code with its optional message.
 * success: code in 200..299
 * payloadTooLarge: code == 413
 */
public final class HttpStatus {

    public final boolean success;
    public final int code;
    @Nullable public final String message;
    public final boolean payloadTooLarge;

    /**
     * The message may be null; the flags are derived here once and never change.
     */
    public HttpStatus(int code, @Nullable String message) {
        this.code = code;
        this.message = message;
        // Both bounds inclusive: 200 and 299 succeed, 300 does not.
        this.success = code >= 200 && code <= 299;
        this.payloadTooLarge = code == 413;
    }

    public final boolean getPayloadTooLarge() {
        return payloadTooLarge;
    }
}
