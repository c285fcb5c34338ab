package com.jalrimex.digidrama.data.catalogo

// ============================================================
// MODELOS DE DATOS
// ============================================================

data class Catalogo(
    val categorias: List<Categoria>
)
