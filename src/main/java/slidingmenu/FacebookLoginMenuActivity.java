package slidingmenu;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class FacebookLoginMenuActivity extends FragmentActivity {

    private FacebookLoginMenu mainFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the earlier fragment itself, so adding a new
        // one here would stack a second copy over it.
        if (savedInstanceState == null) {
            // Add the fragment on initial activity setup
            mainFragment = new FacebookLoginMenu();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.content, mainFragment)
                    .commit();
        } else {
            // Or set the fragment from restored state info
            mainFragment = (FacebookLoginMenu) getSupportFragmentManager()
                    .findFragmentById(android.R.id.content);
        }
    }

    /**
     * Left empty so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
        //prevent backgoround backbutton exit
    }
}
