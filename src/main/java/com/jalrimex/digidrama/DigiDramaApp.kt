/*
 * Application object that builds, once, the services the screens share, from the server settings
 * in res/values/settings.xml.
 */
package com.jalrimex.digidrama

import android.app.Application
import android.content.Context
import com.jalrimex.digidrama.data.auth.ApiClient
import com.jalrimex.digidrama.data.auth.AuthRemoto
import com.jalrimex.digidrama.data.auth.Sesion
import com.jalrimex.digidrama.data.catalogo.CatalogoDramaSdk
import com.jalrimex.digidrama.data.catalogo.CatalogoReelShort
import com.jalrimex.digidrama.data.historial.FavoritosRepo
import com.jalrimex.digidrama.data.historial.HistorialRepo

class DigiDramaApp : Application() {

    /**
     * Built on first read and then kept for the life of the Application object, so every screen
     * and test that reads contenedor gets the same services.
     */
    val contenedor by lazy { Contenedor(this) }

    class Contenedor(app: Context) {
        val sesion = Sesion(app)
        val auth = AuthRemoto(ApiClient(app.getString(R.string.api_base)), sesion)
        /**
         * Catalogue client configured entirely from string resources, with the mock switch off.
         */
        val catalogo = CatalogoDramaSdk(
            app.getString(R.string.catalogo_package_id),
            app.getString(R.string.catalogo_secure_token),
            usarMock = false,
            app = app,
            base = app.getString(R.string.catalogo_base),
        )
        /**
         * Wraps this same catalogue instance, so the ReelShort rows and direct catalogue calls
         * share one client.
         */
        val reelShort = CatalogoReelShort(catalogo)
        val historial = HistorialRepo(app)
        val favoritos = FavoritosRepo(app)
    }
}
