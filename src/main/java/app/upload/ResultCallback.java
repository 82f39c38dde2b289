/*
 * Two-outcome callback whose result and error are untyped Objects.
 */
package app.upload;

public interface ResultCallback {
    void onSuccess(Object result);

    void onFailure(Object error);
}
