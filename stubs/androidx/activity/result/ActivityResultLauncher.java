// Stand-in for androidx.activity (see ../ComponentActivity.java).
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}
