package ZallaTia.Common;

/**
 * An element whose change screens must show when they come back.
 */
public class RefreshElement {

	public enum ChangeType {
		Insert, Update, Delete
	}

	private ChangeType _changeType;

	public ChangeType getChangeType() {
		return _changeType;
	}

	public void setChangeType(final ChangeType changeType) {
		_changeType = changeType;
	}
}
