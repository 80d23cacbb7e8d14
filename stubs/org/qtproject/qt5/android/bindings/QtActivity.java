// Stand-in for Qt's QtActivity, which no registry serves: a plain Activity, so that the app's
// activity runs without the Qt framework that hosts it on a device.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
