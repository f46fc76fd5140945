package ZallaTia.Common.Component;

import java.util.List;
import java.util.Map;

/**
 * Completes component data (creates or loads the elements it needs).
 */
public interface IComponentDataProcessor {

	IComponentData processData(IComponentData data, Map<Integer, Boolean> entityIds,
			Map<Integer, List<IComponentDataRelationship>> dataRelations, Action action) throws Exception;
}
