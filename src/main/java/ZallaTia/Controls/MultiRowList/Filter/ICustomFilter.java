package ZallaTia.Controls.MultiRowList.Filter;

/** A business filter control with its own look, shown in the filter window of a list. */
public interface ICustomFilter
{
	String getHeaderText();

	CharSequence getTextValue();

	Object getValue() throws Exception;

	void clearValue(Object value);

	boolean validate();

	void beforeShow();

	/** The filter window gives each control the position of its row as id. */
	void setId(int id);
}
