/*
 * Holds one AI service entry keyed by AIServiceDictionaryId, with a name and an API key stored as
 * given. The full constructor sets the identity and all three fields.
 */
package pl.zallatia.android.wapromobile.entity.airemarks;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;

/**
 * AI service with its API key.
 */
public class AIServiceDictionary extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.AIServiceDictionary.getValue());
	private Integer _aIServiceDictionaryId;
	private String _name;
	private String _apiKey;

	public AIServiceDictionary() {
		super(_entity);
	}

	public AIServiceDictionary(final Integer aIServiceDictionaryId, final String name, final String apiKey) {
		// Binds the shared entity first, then sets the identity under the key
		// AIServiceDictionaryId.
		this();
		setIdentity(new EntityIdentity("AIServiceDictionaryId", aIServiceDictionaryId));
		_aIServiceDictionaryId = aIServiceDictionaryId;
		_name = name;
		_apiKey = apiKey;
	}

	public Integer getAIServiceDictionaryId() {
		return _aIServiceDictionaryId;
	}

	/**
	 * Changes only the field; setIdentity is not called again.
	 */
	public void setAIServiceDictionaryId(final Integer value) {
		_aIServiceDictionaryId = value;
	}

	public String getName() {
		return _name;
	}

	public void setName(final String value) {
		_name = value;
	}

	public String getApiKey() {
		return _apiKey;
	}

	public void setApiKey(final String value) {
		_apiKey = value;
	}
}
