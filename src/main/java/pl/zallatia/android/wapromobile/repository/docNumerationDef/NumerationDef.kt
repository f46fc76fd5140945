package pl.zallatia.android.wapromobile.repository.docNumerationDef

import pl.zallatia.android.wapromobile.repository.docNumeration.NumPeriod
import pl.zallatia.android.wapromobile.repository.docNumeration.ResourceDependency

/**
 * Result of getNumerationDef; period and templateMask come from the most specific row.
 */
class NumerationDef {

    @JvmField var period: NumPeriod? = null   //Period of document numbers, for example year, month
    @JvmField var dependency: ResourceDependency? = null   //Dependency of document numbers from resources
    @JvmField var templateMask: String? = null
}
