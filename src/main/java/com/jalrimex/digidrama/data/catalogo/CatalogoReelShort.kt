/*
 * The ReelShort shelf of the drama SDK: its home rows, one per genre, with every series marked with
 * fuente "reelshort" and tagged with its row's genre, and the chapters of one of those series.
 */
package com.jalrimex.digidrama.data.catalogo

class CatalogoReelShort(private val sdk: CatalogoDramaSdk) {

    suspend fun homePorGeneros(): List<Categoria> =
        sdk.homeDeProveedor("ReelShort").categorias.map { c ->
            c.copy(series = c.series.map { it.copy(fuente = "reelshort", etiquetas = listOf(c.nombre)) })
        }

    suspend fun capitulos(serieId: String): List<Episodio> = sdk.episodiosDeSerie(serieId)
}
