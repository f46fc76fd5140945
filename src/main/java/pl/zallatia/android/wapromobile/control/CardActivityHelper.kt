/*
 * Factory for card-page lists. Each list is sized to its content's height rather than to the
 * screen, takes its columns from ColumnsDataFactory, and gets a DataSource for the same repository
 * identity. The primary keys of that DataSource come from RepositoryInfoFactory.
 */
package pl.zallatia.android.wapromobile.control

import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.Service.Binary.IBinaryService
import ZallaTia.Controls.List.ListType
import ZallaTia.Controls.MultiRowList.MultiRowList
import ZallaTia.DataSource.DataSource
import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import pl.zallatia.android.wapromobile.repository.ColumnsDataFactory
import pl.zallatia.android.wapromobile.repository.DataSourceProvider
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.query.RepositoryInfoFactory
import pl.zallatia.android.wapromobile.utils.BinaryService

object CardActivityHelper {
    /**
     * Builds a list of a card page over the repository's data source and columns; the caller loads
     * it with refresh(entityData).
     */
    @JvmStatic
    fun createListFromRepository(context: Context, repositoryType: RepositoryType, title: String, showHeader: Boolean): MultiRowList {
        val list = MultiRowList(context, BinaryService.getInstance() as IBinaryService, ListType.Normal, false)
        // Height follows the content, unlike a list filling its parent.
        list.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        list.setTitle(title)
        list.showHeader(showHeader)
        val columnsDataFactory = ColumnsDataFactory()
        columnsDataFactory.createColumnsData(repositoryType)
        list.addColumnCollection(columnsDataFactory.columnsData)
        val identity = RepositoryIdentity(repositoryType.value)
        // The DataSource uses the same identity as the columns, with primary keys taken from the
        // repository's info for that identity.
        list.setDataSource(DataSource(identity, 1, DataSourceProvider(), RepositoryInfoFactory().getPrimaryKeys(identity), null))
        return list
    }
}
