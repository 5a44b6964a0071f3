// Stand-in for androidx.activity's ComponentActivity: a registered contract launches its intent
// under its own request code, and the result, parsed by the contract, goes to its callback.
package androidx.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.CreateDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class ComponentActivity extends Activity {
    private final List<BiConsumer<Integer, Intent>> results = new ArrayList<>();

    public ActivityResultLauncher<String> registerForActivityResult(CreateDocument contract, ActivityResultCallback<Uri> callback) {
        // Request codes are list indexes from 0; AndroidX generates its own.
        int requestCode = results.size();
        results.add((resultCode, data) -> callback.onActivityResult(contract.parseResult(resultCode, data)));
        return input -> startActivityForResult(contract.createIntent(this, input), requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode < results.size()) results.get(requestCode).accept(resultCode, data);
    }
}
