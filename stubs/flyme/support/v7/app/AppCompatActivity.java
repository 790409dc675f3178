package flyme.support.v7.app;

/**
 * Stand-in for the device maker's fork of the support library's AppCompatActivity, which no
 * registry serves. It hands on to the real support library; {@link #e()} is the fork's name for
 * getSupportActionBar().
 */
public class AppCompatActivity extends android.support.v7.app.AppCompatActivity {

    public ActionBar e() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        return actionBar == null ? null : new ActionBar(actionBar);
    }
}
