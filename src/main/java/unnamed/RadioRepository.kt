/*
 * Holds stations from two sources: the bundled radios.json, parsed once into a static cache, and
 * the user's own stations in the SQLite "radios" table. The instance combines the two, reads the
 * selected country from RadioPreferences, and stores a last radio and a radio list per country as
 * Gson JSON in that same preference file. radioData is static and synchronized, so the loading
 * thread and UI calls share a single parse.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixrora.radio.models.Country
import com.ixrora.radio.models.Radio

class RadioRepository private constructor(private val context: Context) {
    companion object {
        private var instance: RadioRepository? = null
        private var data: RadioData? = null
        /**
         * One instance per application context; a different application context builds a new one.
         */
        fun getInstance(context: Context): RadioRepository = instance?.takeIf { it.context === context.applicationContext } ?: RadioRepository(context.applicationContext).also { instance = it }

        fun loadRadioData(context: Context): LiveData<Resource<RadioData>> {
            val result = MutableLiveData<Resource<RadioData>>()
            // Parses off the main thread; postValue delivers the result on the main thread.
            Thread {
                // Any failure, including a missing asset or bad JSON, becomes an Error carrying
                // the exception's message.
                result.postValue(try { Resource.Success(radioData(context)) } catch (e: Exception) { Resource.Error(e.message) })
            }.start()
            return result
        }

        @Synchronized
        fun radioData(context: Context): RadioData? {
            // Parsed on the first call only; later calls return the cached object until the
            // process ends.
            if (data == null) data = context.assets.open("radios.json").reader().use { Gson().fromJson(it, RadioData::class.java) }
            return data
        }
    }

    private val gson = Gson()
    private val db = object : SQLiteOpenHelper(context, "radios.db", null, 1) {
        // SQLite assigns id on insert, and it becomes the Radio's radioId.
        override fun onCreate(db: SQLiteDatabase) = db.execSQL("CREATE TABLE radios(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, url TEXT)")
        // Schema version 1, so there is nothing to migrate.
        override fun onUpgrade(db: SQLiteDatabase, o: Int, n: Int) {}
    }

    /**
     * A getter, so each use goes through RadioPreferences.getInstance.
     */
    private val prefs get() = RadioPreferences.getInstance(context).prefs

    /**
     * Read from the database on every access, ordered by id.
     */
    val allRadios: List<Radio> get() = query(null, null)

    /**
     * The cursor starts before the first row, so each moveToNext inside List's builder moves to
     * row i; use closes the cursor.
     */
    private fun query(selection: String?, args: Array<String>?): List<Radio> =
        db.readableDatabase.query("radios", arrayOf("id", "name", "url"), selection, args, null, null, "id").use { c ->
            List(c.count) { c.moveToNext(); Radio(c.getLong(0), c.getString(1), c.getString(2)) }
        }

    private fun values(name: String, url: String) = ContentValues().apply { put("name", name); put("url", url) }

    /**
     * Returns the new row id, or -1 when the insert fails.
     */
    fun addRadio(name: String, url: String): Long = db.writableDatabase.insert("radios", null, values(name, url))

    /**
     * Returns the given id whether or not a row was updated.
     */
    fun updateRadio(id: Long, name: String, url: String): Long =
        id.also { db.writableDatabase.update("radios", values(name, url), "id = ?", arrayOf(id.toString())) }

    /**
     * Null when no row has this id.
     */
    fun getRadio(id: Long): Radio? = query("id = ?", arrayOf(id.toString())).firstOrNull()

    fun getSelectedCountry(): Country? = RadioPreferences.getInstance(context).getSelectedCountry()

    /**
     * Until a country is chosen, the device's region code serves as the id; if no bundled country
     * has that id, the result is an empty list.
     */
    fun countryRadios(): List<Radio> = getSelectedCountry()?.getId().let { id ->
        radioData(context)?.countryRadio?.getCountries()?.firstOrNull { it.getId() == id }?.radios.orEmpty()
    }

    // The bundled stations of every country and the user's own radios
    fun everyRadio(): List<Radio> = radioData(context)?.countryRadio?.getCountries().orEmpty().flatMap { it.radios.orEmpty() } + allRadios

    /**
     * Null for a null country or when nothing is stored.
     */
    fun getLastRadio(country: Country?): Radio? = get("last_", country)?.let { gson.fromJson(it, Radio::class.java) }

    /**
     * The TypeToken keeps the element type, so Gson builds Radio objects rather than maps.
     */
    fun getRadioList(country: Country?): List<Radio>? =
        get("list_", country)?.let { gson.fromJson<List<Radio>>(it, object : TypeToken<List<Radio>>() {}.type) }

    fun saveRadioList(list: List<Radio>, country: Country) = put("list_", country, list)
    fun saveLastRadio(radio: Radio, country: Country) = put("last_", country, radio)

    /**
     * Keys are the prefix plus the country id; for example, "list_TR" for id "TR".
     */
    private fun get(key: String, country: Country?) = country?.let { prefs.getString(key + it.getId(), null) }
    private fun put(key: String, country: Country, value: Any) = prefs.edit().putString(key + country.getId(), gson.toJson(value)).apply()

    /**
     * Reads, then writes the play counter, so the first call stores 1.
     */
    fun onRadioPlayed() = prefs.edit().putInt("plays", prefs.getInt("plays", 0) + 1).apply()
}
