// Stand-in for androidx.activity's ActivityResultContracts, with the one contract the app uses.
package androidx.activity.result.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class ActivityResultContracts {
    /** A new document of the given type from the document picker; the input is its suggested name. */
    public static class CreateDocument {
        private final String mimeType;

        public CreateDocument(String mimeType) {
            this.mimeType = mimeType;
        }

        public Intent createIntent(Context context, String input) {
            return new Intent(Intent.ACTION_CREATE_DOCUMENT).setType(mimeType).putExtra(Intent.EXTRA_TITLE, input);
        }

        public Uri parseResult(int resultCode, Intent intent) {
            return (intent == null || resultCode != Activity.RESULT_OK) ? null : intent.getData();
        }
    }
}
