/*
 * A plain holder: three final fields set once in the constructor and never checked, so any of them
 * may be null.
 */
package core;

/**
 * A completed opened-file delivery: its token, the fingerprint of its URIs and when it completed.
 */
public final class OpenedFileToken {
    public final String token;
    public final String fingerprint;
    public final Long timestamp;

    public OpenedFileToken(String token, String fingerprint, Long timestamp) {
        this.token = token;
        this.fingerprint = fingerprint;
        this.timestamp = timestamp;
    }
}
