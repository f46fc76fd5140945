/*
 * Filters ChoiceListRow items by case-insensitive literal substring match against the text of the
 * filter value. The mapping chooses what is compared: Value, DisplayValue, or, for any other name
 * such as All, the display value and also the value when it is non-null, where every compared
 * field must match.
 */
package ZallaTia.Controls.ChoiceList;

import ZallaTia.Common.FilterValue;
import ZallaTia.Data.Filter.Filter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChoiceListFilter extends Filter<ChoiceListRow>
{

	public static final String ValueMapping = "Value";
	
	public static final String DisplayValueMapping = "DisplayValue";
	
	public static final String AllValuesMapping = "All";
	
	public ChoiceListFilter(String mapping, FilterValue filterValue)
	{
		super(mapping, filterValue, null);
	}

	@Override
	public boolean passes(ChoiceListRow rowValue)
	{		
		String filterValue = getFilterValue().toString();
		String mapping = getMapping();
		
		// Mapping names are compared ignoring case, so "value" selects the Value branch.
		if(mapping.equalsIgnoreCase(ValueMapping))
		{
			return checkValue(rowValue.getValue(),filterValue);
		}
		else
		{			
			if(mapping.equalsIgnoreCase(DisplayValueMapping))
			{
				return checkDisplayValue(rowValue.getDisplayValue(),filterValue);
			}
			else
			{
				// Any other mapping, All included, needs a match on the display value and, when
				// the value is non-null, on the value as well.
				boolean ret = true;
								
				ret = checkValue(rowValue.getDisplayValue(),filterValue) && ret;
				
				Object value = rowValue.getValue();
				if(value!=null)
				{
					ret = checkValue(value, filterValue) && ret;
				}
				
				return ret;
			}
		}	
	}

	private boolean checkDisplayValue(String value, String filterValue)
	{
		if(value!=null)
		{
			// Quoting makes regex characters literal, so "a.b" matches only "a.b", and find
			// searches anywhere, so "ab" matches "xABc". A null value never matches.
			Pattern pattern = Pattern.compile(Pattern.quote(filterValue), Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(value);
			
			return matcher.find();
		}
		return false;
	}

	private boolean checkValue(Object value, String filterValue)
	{
		if(value!=null)
		{
			// Non-string values are compared by their toString text, so an Integer 42 matches "4".
			return checkDisplayValue(value.toString(),filterValue);
		}
		
		return false;
	}

	@Override
	protected void initialize()
	{
	}

}
