package ZallaTia.Common;

/**
 * Build values of the library, the same as the application's (given to ACRA).
 */
public final class BuildConfig {
	public static final boolean DEBUG = pl.zallatia.android.wapromobile.BuildConfig.DEBUG;
	public static final String APPLICATION_ID = pl.zallatia.android.wapromobile.BuildConfig.APPLICATION_ID;
	public static final String BUILD_TYPE = pl.zallatia.android.wapromobile.BuildConfig.BUILD_TYPE;
	public static final String FLAVOR = pl.zallatia.android.wapromobile.BuildConfig.FLAVOR;
	public static final int VERSION_CODE = pl.zallatia.android.wapromobile.BuildConfig.VERSION_CODE;
	public static final String VERSION_NAME = pl.zallatia.android.wapromobile.BuildConfig.VERSION_NAME;
}
