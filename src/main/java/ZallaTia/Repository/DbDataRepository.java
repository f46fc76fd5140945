/*
 * Gives repositories built on DbRepository a helper that splits a semicolon-separated exclusion
 * string into a mutable list, or returns an empty list for null.
 */
package ZallaTia.Repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class DbDataRepository extends DbRepository implements IDataRepository {

    protected List<String> getExcludedMappingCollection(String excluded) {
        if (excluded != null) {
            String[] mappings = excluded.split(";");
            return new ArrayList<>(Arrays.asList(mappings));

        }
        return new ArrayList<>();
    }
}
