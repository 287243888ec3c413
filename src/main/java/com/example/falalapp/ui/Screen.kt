/*
 * Lists the app's navigation destinations as singleton objects of one sealed class, each holding
 * the route string it is registered under, so a `when` over Screen can be exhaustive without an
 * else branch.
 */
package com.example.falalapp.ui

sealed class Screen(val route: String) {
    object Auth : Screen("auth")
    object Main : Screen("main")

    // Lugares
    object LugarDetail : Screen("lugar/{json}")

    // Conversaciones (lista) + chat individual
    object Conversaciones : Screen("conversaciones")
    object ChatDirecto : Screen("chat/{lugarId}/{lugarNombre}")

    // Perfil
    object Profile : Screen("profile")

    // Cursos
    object Cursos : Screen("cursos")
    /**
     * The `{json}` slot means the whole item travels inside the route as text, not as an id to be
     * looked up later.
     */
    object CursoDetail : Screen("curso/{json}")

    // Comunidades
    object Comunidades : Screen("comunidades")

    // Pagos
    object PagosNequi : Screen("pagos-nequi")
    object Facturas : Screen("facturas")
    object Tarjetas : Screen("tarjetas")
    object Transferencias : Screen("transferencias")

    // Metricas
    object Metricas : Screen("metricas")

    object CreateTarjeta : Screen("create?id={id}&edit={edit}")

    // Pautar
    object Pautar : Screen("pautar/{id}/{nombre}")

    object Favoritos : Screen("favoritos")
    object Foro : Screen("foro")
    object MetricasProducto : Screen("metricas-producto")

    // Gold
    object Gold : Screen("gold")
}
