/*
 * Maps a stored integer code to whether document numbering depends on the resource, with code 0
 * meaning the default choice.
 */
package pl.zallatia.android.wapromobile.repository.docNumeration

//Depend of document number to resource
enum class ResourceDependency(val value: Int) {
    DependencyDefault(0), Dependent(1), Independent(2);

    companion object {

        /**
         * Any code other than 1 or 2 yields DependencyDefault, e.g. getType(2) gives Independent
         * and getType(9) gives DependencyDefault.
         */
        @JvmStatic
        fun getType(value: Int): ResourceDependency {
            var result: ResourceDependency = DependencyDefault
            val dependencyTypes = values()
            val n = dependencyTypes.size
            for (i in 0 until n)
                if (result == DependencyDefault)
                    dependencyTypes[i].apply {
                        if (this.value == value) result = dependencyTypes[i]
                    } else break
            return result
        }
    }
}
