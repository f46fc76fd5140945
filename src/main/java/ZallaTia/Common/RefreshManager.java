package ZallaTia.Common;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects changed elements while active. Each setActive call (a screen finishing sets it) starts a new
 * collection, so only the changes made since then are held.
 */
public class RefreshManager {

	private static final RefreshManager _instance = new RefreshManager();

	private final List<RefreshElement> _elements = new ArrayList<RefreshElement>();

	private boolean _active;

	public static RefreshManager getInstance() {
		return _instance;
	}

	public synchronized void setActive(final boolean active) {
		_active = active;
		_elements.clear();
	}

	public synchronized void addRefreshElement(final RefreshElement element) {
		if (_active)
			_elements.add(element);
	}
}
