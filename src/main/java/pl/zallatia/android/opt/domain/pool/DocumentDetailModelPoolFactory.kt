/*
 * Implements PoolObjectFactory by returning a new DocumentDetailModel from its no-argument
 * constructor on every createObject call.
 */
package pl.zallatia.android.opt.domain.pool

import pl.zallatia.android.opt.domain.model.DocumentDetailModel
import pl.zallatia.android.opt.infrastructure.PoolObjectFactory

public class DocumentDetailModelPoolFactory : PoolObjectFactory<DocumentDetailModel> {
    override fun createObject(): DocumentDetailModel {
        return DocumentDetailModel()
    }
}
