package gamelib.core.ads.config;

/**
 * Gives the banner's ad unit; the last one created is the instance the game reads.
 */
public class AdScheduler
{
	public static AdScheduler instance;

	final String adUnitId = "selrolio-banner";

	public AdScheduler()
	{
		instance = this;
	}

	public String getAdUnitId()
	{
		return adUnitId;
	}
}
