package com.jalrimex.digidrama.data.auth

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/** DataStore de preferencias de la sesión. */
internal val Context.store by preferencesDataStore(name = "sesion")
