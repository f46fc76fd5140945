/*
 * Keeps one ApplicationInfo for the whole process, reached through the single eagerly created
 * instance.
 */
package ZallaTia.Common;

/**
 * Process-wide holder of the application info.
 */
public class ApplicationContext {

	private static final ApplicationContext _instance = new ApplicationContext();

	/**
	 * Volatile so that a reference set on one thread is seen by the others; it is null until the
	 * first set.
	 */
	private volatile ApplicationInfo _applicationInfo;

	private ApplicationContext() {
	}

	public static ApplicationContext getInstance() {
		return _instance;
	}

	public ApplicationInfo getApplicationInfo() {
		return _applicationInfo;
	}

	public void setApplicationInfo(final ApplicationInfo applicationInfo) {
		_applicationInfo = applicationInfo;
	}
}
