/*
 * An unsupported-operation exception that carries a required feature and names it in its message.
 */
package app.playservices;

public final class MissingFeatureException extends UnsupportedOperationException {
    public final q1.c_2 feature;

    public MissingFeatureException(q1.c_2 feature) {
        this.feature = feature;
    }

    @Override // java.lang.Throwable
    public final String getMessage() {
        // String.valueOf turns a null feature into "Missing null" instead of throwing.
        return "Missing ".concat(String.valueOf(this.feature));
    }
}
