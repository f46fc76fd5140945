package ZallaTia.Data;

/**
 * Describes a data request; made by the data source and handed back with the data.
 */
public class DataSpecification {
}
