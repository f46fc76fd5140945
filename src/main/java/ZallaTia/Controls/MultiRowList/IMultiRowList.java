package ZallaTia.Controls.MultiRowList;

import ZallaTia.Common.FilterOperation;
import ZallaTia.Common.FilterValue;

import java.util.Map;

/** What the quick search panel asks of its list. */
public interface IMultiRowList
{
	void setKeyboardVisibility(boolean visible);

	void applyQuickSearch(Map<String, Map<FilterOperation, FilterValue>> filterMap, boolean clean) throws Exception;
}
