package io.dcloud;

import android.app.Activity;

/** Stand-in for the uni-app host's activity: empty, the host's pages run in it. */
public class PandoraEntry extends Activity {
}
