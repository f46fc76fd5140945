/*
 * Implements PoolObjectFactory, creating a new Price with its no-argument constructor on each
 * createObject call.
 */
package pl.zallatia.android.opt.domain.pool

import pl.zallatia.android.opt.domain.model.Price
import pl.zallatia.android.opt.infrastructure.PoolObjectFactory

public class PricePoolFactory : PoolObjectFactory<Price> {
    override fun createObject(): Price {
        return Price()
    }
}
