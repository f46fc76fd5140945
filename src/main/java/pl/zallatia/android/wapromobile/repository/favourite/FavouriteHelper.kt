package pl.zallatia.android.wapromobile.repository.favourite

import ZallaTia.Common.ApplicationContext
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.entity.favourite.FavouriteMode

object FavouriteHelper {

    /**
     * Pobiera ID aktualnie zalogowanego uzytkownika z ApplicationInfo.
     */
    fun getCurrentUserId(): Int =
        ApplicationContext.getInstance().applicationInfo?.userId ?: 0

    /**
     * Pobiera aktualny tryb ulubionych z konfiguracji.
     */
    fun getCurrentMode(): FavouriteMode {
        // A missing FavouritePositionsMode setting reads as SHARED's value.
        val value = Application.instance.application.appConfigurationPrefs
            .getValue("FavouritePositionsMode", FavouriteMode.SHARED.value)
        return FavouriteMode.fromValue(value)
    }

    /**
     * Pobiera zbior ID ulubionych produktow na podstawie aktualnego trybu.
     * Zwraca pusty zbior jesli tryb DISABLED.
     *
     * @param customerId opcjonalny ID kontrahenta
     * @param documentTypeId opcjonalny ID typu dokumentu
     */
    fun loadFavouriteIds(userId: Int, customerId: Int?, documentTypeId: Int?): Set<Int> {
        val repo = FavouriteProductRepository()
        // In the filtered modes, a missing context id falls back to the user's unfiltered list
        // rather than an empty set. BY_CUSTOMER_AND_DOC_TYPE needs both ids; with only one, it
        // does not filter by that one.
        return when (getCurrentMode()) {
            FavouriteMode.DISABLED -> emptySet()
            FavouriteMode.SHARED -> repo.getFavouriteProductIds(userId)
            FavouriteMode.BY_CUSTOMER -> {
                if (customerId != null)
                    repo.getFavouriteProductIdsByCustomer(userId, customerId)
                else
                    repo.getFavouriteProductIds(userId)
            }
            FavouriteMode.BY_DOC_TYPE -> {
                if (documentTypeId != null)
                    repo.getFavouriteProductIdsByDocType(userId, documentTypeId)
                else
                    repo.getFavouriteProductIds(userId)
            }
            FavouriteMode.BY_CUSTOMER_AND_DOC_TYPE -> {
                if (customerId != null && documentTypeId != null)
                    repo.getFavouriteProductIdsByCustomerAndDocType(userId, customerId, documentTypeId)
                else
                    repo.getFavouriteProductIds(userId)
            }
        }
    }

    /**
     * Okresla czy w kontekscie dodawania do ulubionych nalezy uzyc customerId/documentTypeId.
     * Zwraca pare (customerId, documentTypeId) -- null jesli nie dotyczy.
     */
    fun resolveAddContext(mode: FavouriteMode, customerId: Int?, documentTypeId: Int?): Pair<Int?, Int?> {
        // Ids the mode does not use are nulled, so the stored row carries only the context that
        // mode filters on. DISABLED and SHARED store both as null.
        return when (mode) {
            FavouriteMode.DISABLED, FavouriteMode.SHARED -> Pair(null, null)
            FavouriteMode.BY_CUSTOMER -> Pair(customerId, null)
            FavouriteMode.BY_DOC_TYPE -> Pair(null, documentTypeId)
            FavouriteMode.BY_CUSTOMER_AND_DOC_TYPE -> Pair(customerId, documentTypeId)
        }
    }
}
