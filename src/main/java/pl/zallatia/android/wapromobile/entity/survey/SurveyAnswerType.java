/*
 * Maps the stored answer type id to the kind of answer a survey question takes, from free text to
 * a photo.
 */
package pl.zallatia.android.wapromobile.entity.survey;

/**
 * dbo_SurveyAnswer.SurveyAnswerTypeId.
 */
public enum SurveyAnswerType {
	Text(0), Value(1), YesNo(2), OneFromMany(3), ManyFromMany(4), Photo(5);

	private final int _value;

	SurveyAnswerType(final int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}

	/**
	 * Returns null for null or for any number outside 0 to 5.
	 */
	public static SurveyAnswerType getType(final Integer value) {
		for (final SurveyAnswerType item : values()) {
			if (value != null && item._value == value)
				return item;
		}
		return null;
	}
}
