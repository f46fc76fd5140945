package pl.zallatia.android.wapromobile.entity.dictionary;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import java.math.BigDecimal;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.IndividualPriceRepository;

/**
 * Price of a product agreed for one customer or group.
 */
public class IndividualPrice extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.IndividualPrice.getValue());
	private Integer _sourceType;
	private Integer _sourceId;
	private Integer _productUniqueId;
	private String _individualIndex;
	private String _individualName;
	private Integer _priceMode;
	private Integer _priceId;
	private BigDecimal _discount;
	private BigDecimal _netPrice;
	private BigDecimal _grossPrice;
	private Integer _priceProductMode;
	private String _name;
	private Boolean _isDefault;

	public IndividualPrice() {
		super(_entity);
	}

	public IndividualPrice(final Integer sourceType, final Integer sourceId, final Integer productUniqueId, final String individualIndex, final String individualName, final Integer priceMode, final Integer priceId, final BigDecimal discount, final BigDecimal netPrice, final BigDecimal grossPrice) {
		this();
		setIdentity(new EntityIdentity("SourceId", sourceId));
		_sourceType = sourceType;
		_sourceId = sourceId;
		_productUniqueId = productUniqueId;
		_individualIndex = individualIndex;
		_individualName = individualName;
		_priceMode = priceMode;
		_priceId = priceId;
		_discount = discount;
		_netPrice = netPrice;
		_grossPrice = grossPrice;
	}

	public Integer getSourceType() {
		return _sourceType;
	}

	public void setSourceType(final Integer value) {
		_sourceType = value;
	}

	public Integer getSourceId() {
		return _sourceId;
	}

	public void setSourceId(final Integer value) {
		_sourceId = value;
	}

	public Integer getProductUniqueId() {
		return _productUniqueId;
	}

	public void setProductUniqueId(final Integer value) {
		_productUniqueId = value;
	}

	public String getIndividualIndex() {
		return _individualIndex;
	}

	public void setIndividualIndex(final String value) {
		_individualIndex = value;
	}

	public String getIndividualName() {
		return _individualName;
	}

	public void setIndividualName(final String value) {
		_individualName = value;
	}

	public Integer getPriceMode() {
		return _priceMode;
	}

	public void setPriceMode(final Integer value) {
		_priceMode = value;
	}

	public Integer getPriceId() {
		return _priceId;
	}

	public void setPriceId(final Integer value) {
		_priceId = value;
	}

	public BigDecimal getDiscount() {
		return _discount;
	}

	public void setDiscount(final BigDecimal value) {
		_discount = value;
	}

	public BigDecimal getNetPrice() {
		return _netPrice;
	}

	public void setNetPrice(final BigDecimal value) {
		_netPrice = value;
	}

	public BigDecimal getGrossPrice() {
		return _grossPrice;
	}

	public void setGrossPrice(final BigDecimal value) {
		_grossPrice = value;
	}

	public Integer getPriceProductMode() {
		return _priceProductMode;
	}

	public void setPriceProductMode(final Integer value) {
		_priceProductMode = value;
	}

	public String getName() {
		return _name;
	}

	public void setName(final String value) {
		_name = value;
	}

	public Boolean isDefault() {
		return _isDefault;
	}

	public void setDefault(final Boolean value) {
		_isDefault = value;
	}

	public static IndividualPrice find(final Integer id) throws Exception {
		return (IndividualPrice) new IndividualPriceRepository(null).find(new EntityIdentity("SourceId", id));
	}
}
