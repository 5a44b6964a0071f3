// Stand-in for androidx.activity's ActivityResultCallback: receives a contract's parsed result.
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
