// Stand-in for Firebase's FirebaseApp: as in Firebase, the default app exists when the resources
// carry a non-empty google_app_id; it belongs to one application object.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {
    private static FirebaseApp defaultApp;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        Context application = context.getApplicationContext();
        // Made lazily here, and anew for each application; Firebase builds it at app start.
        if (defaultApp == null || defaultApp.context != application) {
            int id = application.getResources().getIdentifier("google_app_id", "string", application.getPackageName());
            defaultApp = (id == 0 || application.getString(id).isEmpty()) ? null : new FirebaseApp(application);
        }
        return defaultApp == null ? Collections.emptyList() : Collections.singletonList(defaultApp);
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) throw new IllegalStateException("Default FirebaseApp is not initialized");
        return defaultApp;
    }

    public Context getApplicationContext() {
        return context;
    }
}
