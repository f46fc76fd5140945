/*
 * Holds a customer's bank account keyed by AccountId. It uses CustomerBankAccountRepository for
 * lookups and EntityValidationHelper for field checks. Setters of the editable fields call
 * modified() after storing the value, while the id setters do not, so changing only the ids never
 * calls modified(). getValidateInfo is asked one property name at a time and returns null when no
 * check applies.
 */
package pl.zallatia.android.wapromobile.entity.customer;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import ZallaTia.Common.Validation.PropertyValidation;
import pl.zallatia.android.wapromobile.Application;
import pl.zallatia.android.wapromobile.R;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityValidationHelper;
import pl.zallatia.android.wapromobile.entity.EntityType;
import pl.zallatia.android.wapromobile.repository.customer.CustomerBankAccountRepository;

/**
 * Bank account of a customer.
 */
public class CustomerBankAccount extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.CustomerBankAccount.getValue());
	private Integer _accountId;
	private Integer _customerId;
	private String _bankName;
	private String _bankNumber;
	private String _accountNumber;
	private Boolean _isDefault;
	private String _description;

	public CustomerBankAccount() {
		super(_entity);
	}

	public CustomerBankAccount(final Integer accountId, final Integer customerId, final String bankName, final String bankNumber, final String accountNumber, final Boolean isDefault, final String description) {
		this();
		// The constructor assigns fields directly and bypasses the setters, so modified() is not
		// called while the account is being built.
		setIdentity(new EntityIdentity("AccountId", accountId));
		_accountId = accountId;
		_customerId = customerId;
		_bankName = bankName;
		_bankNumber = bankNumber;
		_accountNumber = accountNumber;
		_isDefault = isDefault;
		_description = description;
	}

	public Integer getAccountId() {
		return _accountId;
	}

	public void setAccountId(final Integer value) {
		_accountId = value;
	}

	public Integer getCustomerId() {
		return _customerId;
	}

	public void setCustomerId(final Integer value) {
		_customerId = value;
	}

	public String getBankName() {
		return _bankName;
	}

	public void setBankName(final String value) {
		// Stores the value first and then calls modified(); every editable setter below keeps the
		// same order.
		_bankName = value;
		modified();
	}

	public String getBankNumber() {
		return _bankNumber;
	}

	public void setBankNumber(final String value) {
		_bankNumber = value;
		modified();
	}

	public String getAccountNumber() {
		return _accountNumber;
	}

	public void setAccountNumber(final String value) {
		_accountNumber = value;
		modified();
	}

	public Boolean isDefault() {
		return _isDefault;
	}

	public void setisDefault(final Boolean value) {
		_isDefault = value;
		modified();
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(final String value) {
		_description = value;
		modified();
	}

	public static CustomerBankAccount find(final Integer id) throws Exception {
		// Builds a new repository with a null argument on each call. The cast assumes that the
		// AccountId lookup yields a CustomerBankAccount.
		return (CustomerBankAccount) new CustomerBankAccountRepository(null).find(new EntityIdentity("AccountId", id));
	}

	/** Another account of the same customer that is already the default one, or null. */
	public CustomerBankAccount getDefaultBank() throws Exception {
		// Passes this account's own id together with the customer id; a null _customerId or
		// _accountId is passed on unchanged.
		return new CustomerBankAccountRepository(null).getDefaultBank(_customerId, _accountId);
	}

	/** The bank's name and the account number, which the edit screen marks required. */
	@Override
	public PropertyValidation getValidateInfo(final String propertyName) throws Exception {
		// When isConnectionAvailable rejects the property, null is returned before the property
		// name is even checked.
		if (!isConnectionAvailable(propertyName)) {
			return null;
		}
		switch (propertyName) {
			// The label is read from app resources, so the message names the field in the app's
			// language; true marks the field required.
			case "BankName": return EntityValidationHelper.validateText(propertyName, Application.getInstance().getApplication().getResources().getString(R.string.BankNameLabel), _bankName, true);
			case "AccountNumber": return EntityValidationHelper.validateText(propertyName, Application.getInstance().getApplication().getResources().getString(R.string.AccountNumberLabel), _accountNumber, true);
			// Every other property, such as BankNumber or Description, has no check.
			default: return null;
		}
	}
}
