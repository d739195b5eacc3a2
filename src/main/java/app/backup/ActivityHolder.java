/*
 * Holds one final reference to a MainActivity, set at construction.
 */
package app.backup;

import com.norrotra.ayar.MainActivity;

public final class ActivityHolder { public final MainActivity activity; public ActivityHolder(MainActivity activity) { this.activity = activity; } }
