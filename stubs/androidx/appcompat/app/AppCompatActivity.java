// Stand-in for androidx.appcompat, which no registry here serves: the game only needs an Activity.
package androidx.appcompat.app;

public class AppCompatActivity extends android.app.Activity {
}
