/*
 * Dictionary entry keyed by PaymentFormId, holding a name, two day terms and an Integer active
 * flag. The full constructor stores the id both as the identity and in a field. find gets its
 * repository from DictionaryRepositoryFactory for EntityType.PaymentForm and casts the result, so
 * a repository returning another type makes it throw ClassCastException.
 */
package pl.zallatia.android.wapromobile.entity.dictionary;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.DictionaryRepositoryFactory;

/**
 * Form of payment with its default terms in days.
 */
public class PaymentForm extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.PaymentForm.getValue());
	private Integer _paymentFormId;
	private String _name;
	/**
	 * Terms are stored as given, with no range check here.
	 */
	private Integer _termReceivables;
	private Integer _termLiabilities;
	/**
	 * Active is an Integer rather than a Boolean, so callers compare its number instead of testing
	 * truth.
	 */
	private Integer _active;

	public PaymentForm() {
		super(_entity);
	}

	public PaymentForm(final Integer paymentFormId, final String name, final Integer termReceivables, final Integer termLiabilities, final Integer active) {
		this();
		setIdentity(new EntityIdentity("PaymentFormId", paymentFormId));
		_paymentFormId = paymentFormId;
		_name = name;
		_termReceivables = termReceivables;
		_termLiabilities = termLiabilities;
		_active = active;
	}

	public Integer getPaymentFormId() {
		return _paymentFormId;
	}

	/**
	 * Changes only the field; the identity built by the constructor keeps the old id.
	 */
	public void setPaymentFormId(final Integer value) {
		_paymentFormId = value;
	}

	public String getName() {
		return _name;
	}

	public void setName(final String value) {
		_name = value;
	}

	public Integer getTermReceivables() {
		return _termReceivables;
	}

	public void setTermReceivables(final Integer value) {
		_termReceivables = value;
	}

	public Integer getTermLiabilities() {
		return _termLiabilities;
	}

	public void setTermLiabilities(final Integer value) {
		_termLiabilities = value;
	}

	public Integer getActive() {
		return _active;
	}

	public void setActive(final Integer value) {
		_active = value;
	}

	public static PaymentForm find(final Integer id) throws Exception {
		return (PaymentForm) DictionaryRepositoryFactory.getRepository(EntityType.PaymentForm).find(new EntityIdentity("PaymentFormId", id));
	}
}
