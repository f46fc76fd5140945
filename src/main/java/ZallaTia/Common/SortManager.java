package ZallaTia.Common;

import java.util.ArrayList;

/**
 * Sort specifications, the first one the most significant.
 */
public class SortManager extends ArrayList<SortSpecification> {

	private static final long serialVersionUID = 1L;
}
