/*
 * Holds a user's device record as a persistence entity with plain properties. These raise no
 * change notices and make no modified() call. The hidden flag is stored as a nullable Int and
 * exposed as a non-null Boolean.
 */
package pl.zallatia.android.wapromobile.entity.userdevice

import ZallaTia.Common.Entity.Entity
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType

class UserDevice(entity: Entity?) : BasePersistanceEntityElement(entity) {

    var userDeviceId: Int? = null
    var userId: Int? = null
    var deviceId: String? = null
    var prodName: String? = null
    var modelName: String? = null
    var active: String? = null
    var replDate: String? = null
    var lastReplDate: String? = null
    private var _isHidden: Int? = null
    var isHidden: Boolean
        get() {
            // The elvis operator binds tighter than ==, so this reads (_isHidden ?: 0) == 1. It is
            // true only when the stored value is 1; null, 0 or 2 give false.
            return _isHidden != null && _isHidden ?: 0 == 1
        }
        /**
         * Keeps the Java setter name setIsHidden instead of the default setHidden for an "is"
         * property.
         */
        @JvmName("setIsHidden")
        set(value) {
            this._isHidden = if (value) 1 else 0
        }

    constructor(userDeviceId: Int?, userId: Int?, deviceId: String?, prodName: String?, modelName: String?,
                active: String?, replDate: String?, lastReplDate: String?, isHidden: Int?) : this(_entity) {
        this.userDeviceId = userDeviceId
        this.userId = userId
        this.deviceId = deviceId
        this.prodName = prodName
        this.modelName = modelName
        this.active = active
        this.replDate = replDate
        this.lastReplDate = lastReplDate
        // The raw Int is stored as given, so a value other than 0 or 1 is kept but reads as not
        // hidden.
        this._isHidden = isHidden
    }

    companion object {
        private val _entity = Entity(EntityType.UserDevice.getValue())
    }
}
