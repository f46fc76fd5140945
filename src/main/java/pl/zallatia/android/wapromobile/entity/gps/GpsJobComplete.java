package pl.zallatia.android.wapromobile.entity.gps;

/**
 * Called when all location readings of a GpsSupport are done.
 */
public interface GpsJobComplete {

	void complete();
}
