package com.jalrimex.digidrama.ui.comun

// Estados de la suscripcion
enum class EstadoSuscripcion { Premium, Prueba, Bloqueado }
