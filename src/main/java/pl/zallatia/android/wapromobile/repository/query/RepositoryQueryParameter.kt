/*
 * Describes one parameter of a RepositoryQuery as a plain set of get/set fields over an
 * EntityElement of the RepositoryQueryParameter entity type. QueryParametersCreator reads these
 * fields to decide where each value comes from and how it is bound.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.FieldType
import pl.zallatia.android.wapromobile.entity.EntityType

class RepositoryQueryParameter : EntityElement(EntityState.New, _entity)
{
    companion object
    {
        private val _entity = Entity(EntityType.RepositoryQueryParameter.value)
    }

    /**
     * Used only when the parameter is required and no value was found in entityData or the global
     * values.
     */
    private var _defaultValue: Any? = null
    /**
     * Turned into the Entity under which entityData is searched.
     */
    private var _entityId: Int = 0
    /**
     * Lookup key for the value: a global name such as UserId, or a name searched in entityData.
     * Null is treated as an empty string.
     */
    private var _entityMapping: String? = null
    /**
     * Null is bound as FieldType.String.
     */
    private var _fieldType: FieldType? = null
    /**
     * When true, the value comes from the application-wide values instead of entityData.
     */
    private var _isGlobal: Boolean = false
    private var _isRequired: Boolean = false
    /**
     * Becomes the name of the bound parameter, with null bound as an empty string.
     */
    private var _mapping: String? = null
    private var _repositoryQueryId: Int = 0
    private var _repositoryQueryParameterId: Int = 0

    fun getDefaultValue(): Any?
    {
        return _defaultValue
    }

    fun setDefaultValue(defaultValue: Any?)
    {
        this._defaultValue = defaultValue
    }

    fun getEntityId(): Int
    {
        return _entityId
    }

    fun setEntityId(entityId: Int)
    {
        this._entityId = entityId
    }

    fun getEntityMapping(): String?
    {
        return _entityMapping
    }

    fun setEntityMapping(entityMapping: String?)
    {
        this._entityMapping = entityMapping
    }

    fun getFieldType(): FieldType?
    {
        return _fieldType
    }

    fun setFieldType(fieldType: FieldType?)
    {
        this._fieldType = fieldType
    }

    fun isGlobal(): Boolean
    {
        return _isGlobal
    }

    fun setIsGlobal(isGlobal: Boolean)
    {
        this._isGlobal = isGlobal
    }

    fun isRequired(): Boolean
    {
        return _isRequired
    }

    fun setIsRequired(isRequired: Boolean)
    {
        this._isRequired = isRequired
    }

    fun getMapping(): String?
    {
        return _mapping
    }

    fun setMapping(mapping: String?)
    {
        this._mapping = mapping
    }

    fun getRepositoryQueryId(): Int
    {
        return _repositoryQueryId
    }

    fun setRepositoryQueryId(repositoryQueryId: Int)
    {
        this._repositoryQueryId = repositoryQueryId
    }

    fun getRepositoryQueryParameterId(): Int
    {
        return _repositoryQueryParameterId
    }

    fun setRepositoryQueryParameterId(repositoryQueryParameterId: Int)
    {
        this._repositoryQueryParameterId = repositoryQueryParameterId
    }
}
