/*
 * Reads and writes string settings in one Preferences DataStore named settings, keyed by name.
 */
package app.ads

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

object SettingsStore {

	private val Context.settingsDataStore by preferencesDataStore("settings")

	/**
	 * Takes the data flow's first emission, the current snapshot, and returns null for an absent
	 * key.
	 */
	suspend fun readSetting(context: Context, key: String): Any? =
		context.settingsDataStore.data.first()[stringPreferencesKey(key)]

	suspend fun saveSetting(context: Context, key: String, value: String) {
		context.settingsDataStore.edit { preferences ->
			preferences[stringPreferencesKey(key)] = value
		}
	}
}
