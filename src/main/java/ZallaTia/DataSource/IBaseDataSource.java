package ZallaTia.DataSource;

import ZallaTia.Common.Entity.EntityData;
import ZallaTia.Data.IData;

/**
 * Source of data for controls.
 */
public interface IBaseDataSource {

	/**
	 * Called after the data have been loaded.
	 */
	interface OnLoaded {
		void loaded() throws Exception;
	}

	void setOnLoaded(OnLoaded onLoaded);

	void setContextData(EntityData contextData);

	void load() throws Exception;

	IData getItems();

	void setItems(IData items) throws Exception;
}
