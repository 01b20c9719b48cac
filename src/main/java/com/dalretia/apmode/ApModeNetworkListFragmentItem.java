/*
 * Declares an Activity subclass with no members, so it behaves as a plain Activity.
 */
package com.dalretia.apmode;

import android.app.Activity;

public class ApModeNetworkListFragmentItem extends Activity {

}
