package ZallaTia.Common.Component;

/**
 * Gives component data for a request.
 */
public interface IDataSupport {

	IComponentData getData(DataRequestList requestList) throws Exception;
}
