package ZallaTia.Common.Component;

import java.util.ArrayList;

/**
 * Data properties a control requests.
 */
public class DataRequestList extends ArrayList<IComponentDataProperty> {

	private static final long serialVersionUID = 1L;
}
