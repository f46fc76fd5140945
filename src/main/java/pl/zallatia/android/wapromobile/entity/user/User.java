/*
 * Holds one application user as read from dbo_User: id, name, login, password, an admin flag, a
 * system id, a global autoincrement value and a report warehouse id. The full constructor chains
 * to the no-argument one, which passes the shared static Entity descriptor to the base class, and
 * then sets an identity keyed UserId. Static findFirst returns whichever user the UserRepository
 * reports first.
 */
package pl.zallatia.android.wapromobile.entity.user;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.UserRepository;

/**
 * User of the application (dbo_User).
 */
public class User extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.User.getValue());
	private Integer _userId;
	private String _name;
	private String _login;
	private String _password;
	/**
	 * Boxed, so it is null when never set; callers of isAdmin must allow for that.
	 */
	private Boolean _isAdmin;
	private String _systemId;
	private Integer _globalAutoincrement;
	private Integer _reportWarehouseId;

	public User() {
		super(_entity);
	}

	public User(final Integer userId, final String name, final String login, final String password, final Boolean isAdmin, final String systemId, final Integer globalAutoincrement, final Integer reportWarehouseId) {
		this();
		setIdentity(new EntityIdentity("UserId", userId));
		_userId = userId;
		_name = name;
		_login = login;
		_password = password;
		_isAdmin = isAdmin;
		_systemId = systemId;
		_globalAutoincrement = globalAutoincrement;
		_reportWarehouseId = reportWarehouseId;
	}

	public Integer getUserId() {
		return _userId;
	}

	public void setUserId(final Integer value) {
		_userId = value;
	}

	public String getName() {
		return _name;
	}

	public void setName(final String value) {
		_name = value;
	}

	public String getLogin() {
		return _login;
	}

	public void setLogin(final String value) {
		_login = value;
	}

	public String getPassword() {
		return _password;
	}

	public void setPassword(final String value) {
		_password = value;
	}

	public Boolean isAdmin() {
		return _isAdmin;
	}

	public void setAdmin(final Boolean value) {
		_isAdmin = value;
	}

	public String getSystemId() {
		return _systemId;
	}

	public void setSystemId(final String value) {
		_systemId = value;
	}

	public Integer getGlobalAutoincrement() {
		return _globalAutoincrement;
	}

	public void setGlobalAutoincrement(final Integer value) {
		_globalAutoincrement = value;
	}

	public Integer getReportWarehouseId() {
		return _reportWarehouseId;
	}

	public void setReportWarehouseId(final Integer value) {
		_reportWarehouseId = value;
	}

	/**
	 * Unlike Target.find and UserMessage.find it declares no checked exception; the repository is
	 * created without a repository identity.
	 */
	public static User findFirst() {
		return new UserRepository(null).findFirst();
	}
}
