package androidx.appcompat.app;

import android.app.Activity;

/** Stand-in for AppCompat's AppCompatActivity: AppCompat is served only as an AAR, on no class path. */
public class AppCompatActivity extends Activity {
}
