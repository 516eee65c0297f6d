package lib.game.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

/**
 * A layout that fades in (animation 0) or out (any other); the listener hears the end of a fade
 * out. layoutId is the last animation played, negative once the subclass is released.
 */
public class AnimatedLayout extends FrameLayout
{
	protected int layoutId;

	public AnimatedLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void playAnimation(int id, Animation.AnimationListener listener)
	{
		layoutId = id;
		Animation anim = id == 0 ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
		anim.setDuration(300);
		if (id != 0)
			anim.setAnimationListener(listener);
		startAnimation(anim);
	}
}
