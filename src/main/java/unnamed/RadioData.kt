/*
 * Gson models for the bundled radios.json, plus a result type for loading it.
 */
package unnamed

import com.ixrora.radio.models.Country
import com.ixrora.radio.models.Reklam

class RadioData(var countryRadio: CountryRadio? = null, var reklam: Reklam? = null)

class CountryRadio(private val countries: List<Country>? = null) {
    fun getCountries(): List<Country>? = countries
}

sealed class Resource<out T> {
    /**
     * The data may be null even on success.
     */
    class Success<T>(val data: T?) : Resource<T>()
    /**
     * Holds the exception message, which may be null.
     */
    class Error(val message: String?) : Resource<Nothing>()
}
