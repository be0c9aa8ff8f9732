package aero.esp.help.selfservice;

import android.app.Activity;

/**
 * The category step that IdentifyUserActivity's Next opens; titled by its manifest label.
 */
public class CategoryActivity extends Activity {
}
