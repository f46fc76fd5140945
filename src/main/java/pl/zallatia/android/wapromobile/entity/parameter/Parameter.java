/*
 * Holds one server parameter as an id and a value kept as text, so callers parse numbers or flags
 * themselves. find builds a ParameterRepository with a null argument and looks the row up under
 * the same ParameterId key that the full constructor uses.
 */
package pl.zallatia.android.wapromobile.entity.parameter;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.ParameterRepository;

/**
 * Parameter of the application from the server (dbo_Parameter).
 */
public class Parameter extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.Parameter.getValue());
	private Integer _parameterId;
	private String _parameterValue;

	public Parameter() {
		super(_entity);
	}

	public Parameter(final Integer parameterId, final String parameterValue) {
		this();
		setIdentity(new EntityIdentity("ParameterId", parameterId));
		_parameterId = parameterId;
		_parameterValue = parameterValue;
	}

	public Integer getParameterId() {
		return _parameterId;
	}

	public void setParameterId(final Integer value) {
		_parameterId = value;
	}

	public String getParameterValue() {
		return _parameterValue;
	}

	public void setParameterValue(final String value) {
		_parameterValue = value;
	}

	/**
	 * The repository result is cast to Parameter, so a result of another type would throw
	 * ClassCastException; repository errors pass through as Exception.
	 */
	public static Parameter find(final Integer id) throws Exception {
		return (Parameter) new ParameterRepository(null).find(new EntityIdentity("ParameterId", id));
	}
}
