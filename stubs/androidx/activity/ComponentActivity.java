// Stand-in for androidx.activity, which no registry here serves: result callbacks registered on
// the activity, fed by onActivityResult.
package androidx.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.List;

public class ComponentActivity extends Activity {
    private static final int FIRST_REQUEST_CODE = 0xF000;
    private final List<Registration<?, ?>> registrations = new ArrayList<>();

    /**
     * Unlike androidx, which throws IllegalStateException when registration comes after the
     * activity has started, this stub registers at any time, and its request codes run in order
     * from FIRST_REQUEST_CODE instead of coming from a registry.
     */
    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(
            final ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        final int requestCode = FIRST_REQUEST_CODE + registrations.size();
        registrations.add(new Registration<>(contract, callback));
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                startActivityForResult(contract.createIntent(ComponentActivity.this, input), requestCode);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int index = requestCode - FIRST_REQUEST_CODE;
        if (index >= 0 && index < registrations.size()) {
            registrations.get(index).deliver(resultCode, data);
        }
    }

    private static final class Registration<I, O> {
        final ActivityResultContract<I, O> contract;
        final ActivityResultCallback<O> callback;

        Registration(ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
            this.contract = contract;
            this.callback = callback;
        }

        void deliver(int resultCode, Intent data) {
            callback.onActivityResult(contract.parseResult(resultCode, data));
        }
    }
}
