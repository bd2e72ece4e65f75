// Stand-in for androidx.activity (see ../ComponentActivity.java).
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
