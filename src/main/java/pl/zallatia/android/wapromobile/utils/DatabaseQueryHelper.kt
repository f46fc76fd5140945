package pl.zallatia.android.wapromobile.utils

import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.IDbConnector
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration

class DatabaseQueryHelper
{
	companion object
	{
		private var _connector: IDbConnector? = null

		/**
		 * Verifies connection and executes scalar SQL query on currently active database.
		 * @param sql SQL query to be executed
		 * @return Query result
		 * Throws Exception when connection with database is not established or query failed.
		 */
		@Throws(Exception::class)
		@JvmStatic
		fun ExecuteScalar(sql: String): Any?
		{
			_connector = DataBaseManager.getInstance(Application.getInstance().application.applicationContext).getDbManager(Configuration.getDatabaseName()).dbConnector
			return _connector!!.executeScalar(sql)
		}

		/**
		 * Executes update query on currently active database.
		 * @param sql SQL query to be executed
		 * Throws Exception when connection with database is not established or query failed.
		 */
		@Throws(Exception::class)
		@JvmStatic
		fun ExecuteUpdate(sql: String)
		{
			try
			{
				_connector = DataBaseManager.getInstance(Application.getInstance().application.applicationContext).getDbManager(Configuration.getDatabaseName()).dbConnector

				_connector!!.beginTransaction(DatabaseQueryHelper::class.simpleName + "/ExecuteUpdate")
				_connector!!.executeNonQuery(sql)
				_connector!!.commitTransaction()
			}
			catch (e: Exception)
			{
				if (_connector != null)
					_connector!!.rollbackTransaction()
				throw e
			}
		}
	}
}
