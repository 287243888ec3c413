/*
 * Holds a fixed catalogue of municipality name and code pairs and looks entries up by name or by
 * code. Name lookup normalises both the query and each entry with sinTildes and drops a trailing "
 * d.c.", then tries an exact match. If that fails, it tries a prefix match, but only for queries
 * of at least four characters. Code lookup is plain string equality. Both lookups return the first
 * hit in list order, so the order of LISTA decides ties.
 */
package com.example.falalapp.util

/**
 * Catálogo de municipios colombianos con código DANE.
 */
object MunicipiosCO {

    val LISTA: List<MunicipioCO> = listOf(
        // Capitales de departamento (sistema departamental + distrito)
        MunicipioCO("Bogotá D.C.", "11001"),
        MunicipioCO("Medellín", "05001"),
        MunicipioCO("Cali", "76001"),
        MunicipioCO("Barranquilla", "08001"),
        MunicipioCO("Cartagena", "13001"),
        MunicipioCO("Cúcuta", "54001"),
        MunicipioCO("Bucaramanga", "68001"),
        MunicipioCO("Pereira", "66001"),
        MunicipioCO("Santa Marta", "47001"),
        MunicipioCO("Ibagué", "73001"),
        MunicipioCO("Manizales", "17001"),
        MunicipioCO("Villavicencio", "50001"),
        MunicipioCO("Pasto", "52001"),
        MunicipioCO("Montería", "23001"),
        MunicipioCO("Neiva", "41001"),
        MunicipioCO("Armenia", "63001"),
        MunicipioCO("Popayán", "19001"),
        MunicipioCO("Sincelejo", "70001"),
        MunicipioCO("Valledupar", "20001"),
        MunicipioCO("Tunja", "15001"),
        MunicipioCO("Riohacha", "44001"),
        MunicipioCO("Florencia", "18001"),
        MunicipioCO("Quibdó", "27001"),
        MunicipioCO("Yopal", "85001"),
        MunicipioCO("Mocoa", "86001"),
        MunicipioCO("Arauca", "81001"),
        MunicipioCO("San José del Guaviare", "95001"),
        MunicipioCO("Leticia", "91001"),
        MunicipioCO("Inírida", "94001"),
        MunicipioCO("Mitú", "97001"),
        MunicipioCO("Puerto Carreño", "99001"),
        MunicipioCO("San Andrés", "88001"),
        // Muy pobladas no capital
        MunicipioCO("Soacha", "25754"),
        MunicipioCO("Bello", "05088"),
        MunicipioCO("Soledad", "08758"),
        MunicipioCO("Itagüí", "05360"),
        MunicipioCO("Envigado", "05266"),
        MunicipioCO("Palmira", "76520"),
        MunicipioCO("Buenaventura", "76109"),
        MunicipioCO("Floridablanca", "68276"),
        MunicipioCO("Girón", "68307"),
        MunicipioCO("Piedecuesta", "68547"),
        MunicipioCO("Dosquebradas", "66170"),
        MunicipioCO("Tuluá", "76834"),
        MunicipioCO("Barrancabermeja", "68081"),
        MunicipioCO("Rionegro", "05615"),
        MunicipioCO("Apartadó", "05045"),
        MunicipioCO("Turbo", "05837"),
        MunicipioCO("Zipaquirá", "25899"),
        MunicipioCO("Chía", "25175"),
        MunicipioCO("Facatativá", "25269"),
        MunicipioCO("Girardot", "25307"),
        MunicipioCO("Fusagasugá", "25290"),
        MunicipioCO("Maicao", "44430"),
        MunicipioCO("Magangué", "13430"),
        MunicipioCO("Cartago", "76147"),
        MunicipioCO("Sogamoso", "15759"),
        MunicipioCO("Duitama", "15238"),
        MunicipioCO("Ipiales", "52356"),
        MunicipioCO("Tumaco", "52835")
    )

    /**
     * Only lowercase á, é, í, ó, ú and ñ are replaced, so other marks survive: "Itagüí" becomes
     * "itagüi", and a query of "Itagui" will not match it.
     */
    private fun sinTildes(s: String): String {
        // Lowercasing runs before the replacements, so uppercase accented letters such as "Á" are
        // also stripped.
        return s.lowercase()
            .replace("á", "a")
            .replace("é", "e")
            .replace("í", "i")
            .replace("ó", "o")
            .replace("ú", "u")
            .replace("ñ", "n")
            .trim()
    }

    /**
     * Busca un municipio por nombre (case-insensitive, sin tildes, ignora "D.C.").
     * Si no encuentra exacto, busca por startsWith.
     */
    fun porNombre(nombre: String?): MunicipioCO? {
        // Null, empty or whitespace-only input returns null without scanning the list.
        if (nombre.isNullOrBlank()) return null
        // The " dc" suffix is stripped only from the query. For example, "Bogota DC" becomes
        // "bogota", which equals the entry "Bogotá D.C." once that entry is normalised to
        // "bogota".
        val q = sinTildes(nombre)
            .removeSuffix(" d.c.")
            .removeSuffix(" dc")
            .trim()
        // The exact pass runs first. In the prefix pass, "Cartag" hits Cartagena before Cartago,
        // and "Barran" hits Barranquilla before Barrancabermeja, purely because of list order.
        return LISTA.firstOrNull { sinTildes(it.nombre).removeSuffix(" d.c.").trim() == q }
            ?: LISTA.firstOrNull { sinTildes(it.nombre).startsWith(q) && q.length >= 4 }
    }

    /**
     * Codes are compared as strings, so leading zeros matter: "5001" does not find "05001". A null
     * code returns null.
     */
    fun porDane(dane: String?): MunicipioCO? =
        LISTA.firstOrNull { it.dane == dane }
}
