package pl.zallatia.android.wapromobile.entity

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityState

/**
 * Base of the application's entities: every element starts in EntityState.New.
 */
abstract class BaseEntityElement(entity: Entity?) : EntityElement(EntityState.New, entity)
