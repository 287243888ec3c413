/*
 * Immutable pair of a municipality's display name and DANE code.
 */
package com.example.falalapp.util

data class MunicipioCO(val nombre: String, val dane: String)
