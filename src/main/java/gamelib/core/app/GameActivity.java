package gamelib.core.app;

import android.app.Activity;
import android.content.Context;

/**
 * Activity base of the game: onResume() ends in onGameResume().
 */
public abstract class GameActivity extends Activity
{
	public abstract void onGameResume();

	@Override
	protected void onResume()
	{
		super.onResume();
		onGameResume();
	}

	public static int dpToPx(Context context, int dp)
	{
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
