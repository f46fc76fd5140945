/*
 * Reads typed parameter values through a process-wide cache. A lookup tries the local
 * ConcurrentHashMap, then the Parameter dictionary in CachedDictionaryManager, then
 * Parameter.find. Found parameters stay cached until clearCache, and misses are never cached. The
 * string, integer and decimal getters go through getParameter, which throws when nothing is found,
 * while the boolean path uses getParameterForBool, which returns null.
 */
package pl.zallatia.android.wapromobile.cacheddictionary

import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.parameter.Parameter
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import java.math.BigDecimal
import java.util.concurrent.ConcurrentHashMap

class ParameterManager {
    companion object {
        /**
         * %d is filled with parameterType.value.
         */
        private const val NoParameterFound = "Brak parametru o id %d."
        private val _parametersCache = ConcurrentHashMap<ParameterType, Parameter>()

        @Throws(Exception::class)
        private fun getParameter(parameterType: ParameterType): Parameter? {
            // A cache hit skips the dictionary, so a reloaded value is seen only after clearCache.
            if (_parametersCache.containsKey(parameterType))
                return _parametersCache.get(parameterType)

            // This may call initialize on the dictionary manager if it has not run yet.
            var parameter = CachedDictionaryManager.getInstance()
                .getDictionaryElement(EntityType.Parameter, parameterType.value) as Parameter?
            if (parameter == null) {
                try {
                    // This covers a parameter missing from the dictionary, for example while its
                    // load task is still running. Errors are printed and treated as not found.
                    parameter = Parameter.find(parameterType.value)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Because of this throw, a non-null result always comes back despite the nullable
            // return type.
            if (parameter == null)
                throw Exception(String.format(NoParameterFound, parameterType.value))

            _parametersCache.put(parameterType, parameter)
            return parameter
        }

        /**
         * Same lookup order and caching as getParameter, but a miss returns null instead of
         * throwing.
         */
        private fun getParameterForBool(parameterType: ParameterType): Parameter? {
            if (_parametersCache.containsKey(parameterType))
                return _parametersCache[parameterType]

            var parameter = CachedDictionaryManager.getInstance()
                .getDictionaryElement(EntityType.Parameter, parameterType.value) as Parameter?
            if (parameter == null) {
                try {
                    parameter = Parameter.find(parameterType.value)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (parameter != null) {
                _parametersCache.put(parameterType, parameter)
            }
            return parameter
        }

        @JvmStatic
        fun clearCache() {
            _parametersCache.clear()
        }

        @JvmStatic
        @Throws(Exception::class)
        fun getString(parameterType: ParameterType): String? {
            val parameter = getParameter(parameterType)
            // This is null only when the stored value itself is null.
            return parameter?.parameterValue
        }

        @JvmStatic
        @Throws(Exception::class)
        fun getInteger(parameterType: ParameterType): Int? {
            val parameter = getParameter(parameterType)
            val parameterValue = parameter?.parameterValue ?: return null
            // Non-integer text such as "1.5" makes Integer.valueOf throw NumberFormatException to
            // the caller.
            return Integer.valueOf(parameterValue)
        }

        @JvmStatic
        fun getIntegerForBool(parameterType: ParameterType): Int? {
            val parameter = getParameterForBool(parameterType)
            val parameterValue = parameter?.parameterValue ?: return null
            return Integer.valueOf(parameterValue)
        }

        @JvmStatic
        fun getInteger(parameterType: ParameterType, defaultValue: Int): Int {
            var parameter: Int = defaultValue
            try {
                val value = getInteger(parameterType)
                if (value != null)
                    parameter = value
            } catch (e: Exception) {
            }
            return parameter
        }

        @JvmStatic
        @Throws(Exception::class)
        fun getBigDecimal(parameterType: ParameterType): BigDecimal? {
            val parameter = getParameter(parameterType)
            val parameterValue = parameter?.parameterValue ?: return null
            // The BigDecimal string constructor keeps scale, so "1.50" stays 1.50, and invalid
            // text throws NumberFormatException.
            return BigDecimal(parameterValue)
        }

        @JvmStatic
        fun getBoolean(parameterType: ParameterType): Boolean {
            return getBoolean(parameterType, false)
        }

        @JvmStatic
        fun getBoolean(parameterType: ParameterType, defaultValue: Boolean): Boolean {
            // "1" gives true, while "0" or "-2" give false. A missing parameter or null value
            // gives defaultValue. Non-numeric text is not caught here, so NumberFormatException
            // reaches the caller.
            val value = getIntegerForBool(parameterType)
            if (value != null)
                return value > 0

            return defaultValue
        }
    }
}
