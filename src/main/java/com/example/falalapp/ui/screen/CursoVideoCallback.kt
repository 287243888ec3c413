package com.example.falalapp.ui.screen

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Callback that discards both the response and any failure.
 */
internal class CursoVideoCallback : Callback<Map<String, Any>> {
  override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
    // La respuesta se ignora.
  }

  override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
    // El fallo se ignora.
  }
}
