// Stand-in for the outside ranking screen the game can open; it shows an empty screen and closes
// with no result.
package com.gh.jranking;

import android.app.Activity;

public class RankActivity extends Activity
{
}
