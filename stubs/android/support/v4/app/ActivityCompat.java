/*
 * Small working replacement for the permission check of the Android support library
 * (com.android.support is not served from Maven Central). See README.
 */
package android.support.v4.app;

import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
}
