/*
 * Declares the app's REST endpoints as a Retrofit interface; ApiClient.get() turns it into a proxy
 * that sends every call through the shared OkHttpClient and decodes bodies with ApiClient's Gson
 * setup. Each method returns a Call that does nothing until it is executed or enqueued, and
 * enqueued callbacks run on the main thread. Methods with an Authorization header expect the full
 * header value. ApiClient clears the session on a 401 only when that value is "Bearer " plus the
 * stored token. Untyped Map<String, Object> responses hold JSON numbers as Double.
 */
package com.example.falalapp.network;

import com.example.falalapp.model.Alianza;
import com.example.falalapp.model.BannerPromocional;
import com.example.falalapp.model.ChatRequest;
import com.example.falalapp.model.ChatResponse;
import com.example.falalapp.model.Factura;
import com.example.falalapp.model.ImageStats;
import com.example.falalapp.model.Lugar;
import com.example.falalapp.model.MetricasResumen;
import com.example.falalapp.model.Resena;
import com.example.falalapp.model.Tarjeta;
import com.example.falalapp.model.TarjetaSocial;
import com.example.falalapp.model.TransferenciaPendiente;
import com.example.falalapp.model.VideoComentario;
import com.example.falalapp.model.VideoStats;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface FalalaApiService {

    // ── App session tracking (métricas producto) ──
    @POST("api/app/session/start")
    Call<Map<String, Object>> appSessionStart(@Body Map<String, String> body);

    /**
     * The session calls send no Authorization header; Gson writes the body map as a flat JSON
     * object.
     */
    @POST("api/app/session/heartbeat")
    Call<Map<String, Object>> appSessionHeartbeat(@Body Map<String, Object> body);

    @GET("api/app/metricas/producto")
    Call<com.example.falalapp.model.MetricasProducto> getMetricasProducto(
            @Header("Authorization") String auth,
            @retrofit2.http.Query("desde") String desde,
            @retrofit2.http.Query("hasta") String hasta);

    // ── Foro ──
    @retrofit2.http.GET("api/foro/preguntas")
    retrofit2.Call<com.example.falalapp.model.ForoPage> listarPreguntas(
            @retrofit2.http.Query("categoria") String categoria,
            @retrofit2.http.Query("q") String q,
            @retrofit2.http.Query("page") int page);

    /**
     * The id fills the {id} segment. This call sends no Authorization header, unlike posting a
     * question or an answer.
     */
    @retrofit2.http.GET("api/foro/preguntas/{id}")
    retrofit2.Call<com.example.falalapp.model.ForoPregunta> detallePregunta(@retrofit2.http.Path("id") int id);

    /**
     * The caller chooses the body keys; Gson writes the map as a JSON object of strings.
     */
    @retrofit2.http.POST("api/foro/preguntas")
    retrofit2.Call<com.example.falalapp.model.ForoPregunta> enviarPregunta(
            @retrofit2.http.Header("Authorization") String auth, @retrofit2.http.Body Map<String, String> body);

    /**
     * Posts under the question's id and returns the created answer as decoded by Gson.
     */
    @retrofit2.http.POST("api/foro/preguntas/{id}/respuestas")
    retrofit2.Call<com.example.falalapp.model.ForoRespuesta> enviarRespuesta(
            @retrofit2.http.Header("Authorization") String auth,
            @retrofit2.http.Path("id") int id, @retrofit2.http.Body Map<String, String> body);

    // ── App principal ──

    @GET("api/lugares/feed")
    Call<List<Lugar>> getFeed(
            @Header("Authorization") String bearerToken,
            @Query("ciudad") String ciudad,
            @Query("sessionId") String sessionId,
            @Query("prefs") String prefs);

    /**
     * Retrofit URL-encodes the slug into a single path segment, so a slash or space in it cannot
     * split the path.
     */
    @GET("api/lugares/slug/{slug}")
    Call<Lugar.Detalle> getLugar(@Path("slug") String slug);

    /**
     * The age bounds are Integer rather than int so callers can pass null to drop them, and any of
     * the string filters can be dropped the same way.
     */
    @GET("api/buscar")
    Call<List<Lugar>> search(
            @Query("ciudad") String ciudad,
            @Query("categoria") String categoria,
            @Query("consulta") String consulta,
            @Query("edadMin") Integer edadMin,
            @Query("edadMax") Integer edadMax);

    /**
     * Takes no parameters or auth; numbers in the returned map come back as Double.
     */
    @GET("api/estadisticas/publicas")
    Call<Map<String, Object>> getEstadisticasPublicas();

    /**
     * Returns only ids. Each element goes through ApiClient's tolerant int adapter, so numeric
     * strings are accepted.
     */
    @GET("api/favoritos/ids")
    Call<List<Integer>> getFavoritosIds(@Header("Authorization") String bearerToken);

    @GET("api/favoritos")
    Call<List<Map<String, Object>>> getFavoritos(@Header("Authorization") String bearerToken);

    /**
     * A POST with no body; the place id travels only in the path.
     */
    @POST("api/favoritos/{lugarId}")
    Call<Map<String, Object>> toggleFavorito(
            @Header("Authorization") String bearerToken,
            @Path("lugarId") int lugarId);

    /**
     * limit is a primitive int, so it is always sent and cannot be left out.
     */
    @GET("api/resenas/{lugarId}")
    Call<Resena.Lista> getResenas(@Path("lugarId") int lugarId, @Query("limit") int limit);

    /**
     * Same path as getResenas with a trailing /mia segment, and this one carries the Authorization
     * header.
     */
    @GET("api/resenas/{lugarId}/mia")
    Call<Resena> getMiResena(@Header("Authorization") String bearerToken, @Path("lugarId") int lugarId);

    /**
     * The body is an untyped map; numbers the caller puts in it are written by Gson as JSON
     * numbers.
     */
    @POST("api/resenas/{lugarId}")
    Call<Map<String, Object>> postResena(
            @Header("Authorization") String bearerToken,
            @Path("lugarId") int lugarId,
            @Body Map<String, Object> body);

    /**
     * Filters the shared "api/lugares" path by tipo and estado. The page and limit values are
     * primitives and are always sent.
     */
    @GET("api/lugares")
    Call<Map<String, Object>> getEventos(
            @Query("tipo") String tipo,
            @Query("estado") String estado,
            @Query("page") int page,
            @Query("limit") int limit);

    @GET("api/alianzas")
    Call<List<Alianza>> getAlianzas();

    /**
     * Either filter may be null, which leaves it out of the query.
     */
    @GET("api/cursos")
    Call<List<Map<String, Object>>> getCursos(
            @Query("categoria") String categoria,
            @Query("tipo") String tipo);

    @GET("api/comunidades")
    Call<List<Map<String, Object>>> getComunidades(@Query("categoria") String categoria);

    /**
     * The id is a long path value, unlike the int and String ids used elsewhere in this interface.
     */
    @POST("api/cursos/{id}/vista")
    Call<Map<String, Object>> registrarVistaCurso(
            @Path("id") long id,
            @Body Map<String, Object> body);

    @GET("api/banner-promocional")
    Call<BannerPromocional> bannerPromocional(@Header("Authorization") String bearerToken);

    /**
     * Call<Object> lets any JSON response decode without a model, into maps, lists, strings,
     * Double or Boolean.
     */
    @PUT("api/usuarios/fcm-token")
    Call<Object> saveFcmToken(
            @Header("Authorization") String bearerToken,
            @Body Map<String, String> body);

    /**
     * Sends a typed request model instead of a map, and has no Authorization header.
     */
    @POST("api/chat/mensaje")
    Call<ChatResponse> sendMessage(@Body ChatRequest body);

    // ── Auth usuarios app ──

    @POST("api/usuarios/google")
    Call<com.example.falalapp.model.ParentAuthResponse> loginConGoogle(@Body Map<String, String> body);

    /**
     * Login, registration, recovery and reset all decode into the same ParentAuthResponse type as
     * the Google sign-in.
     */
    @POST("api/usuarios/login")
    Call<com.example.falalapp.model.ParentAuthResponse> loginUsuario(@Body Map<String, String> body);

    @POST("api/usuarios/registro")
    Call<com.example.falalapp.model.ParentAuthResponse> registroUsuario(@Body Map<String, String> body);

    @POST("api/usuarios/recuperar")
    Call<com.example.falalapp.model.ParentAuthResponse> recuperarPassword(@Body Map<String, String> body);

    @POST("api/usuarios/reset")
    Call<com.example.falalapp.model.ParentAuthResponse> resetPassword(@Body Map<String, String> body);

    /**
     * Decodes only into the nested ParentUser type, not the full auth response.
     */
    @GET("api/usuarios/me")
    Call<com.example.falalapp.model.ParentAuthResponse.ParentUser> getMe(
            @Header("Authorization") String bearerToken);

    // ── Chat Falali (Parent App) ──

    @GET("api/chat/conversaciones")
    Call<List<com.example.falalapp.model.ChatConversacion>> chatListarParent(
            @Header("Authorization") String bearerToken);

    @POST("api/chat/iniciar")
    Call<Map<String, Object>> chatIniciar(
            @Header("Authorization") String bearerToken,
            @Body Map<String, Object> body);

    /**
     * lugarId is a primitive and is always sent as a query value.
     */
    @GET("api/chat/buscar")
    Call<Map<String, Object>> chatBuscar(
            @Header("Authorization") String bearerToken,
            @retrofit2.http.Query("lugarId") int lugarId);

    /**
     * desde may be null, which leaves it out of the query; the conversation id is a string path
     * segment.
     */
    @GET("api/chat/{id}/mensajes")
    Call<Map<String, Object>> chatMensajes(
            @Header("Authorization") String bearerToken,
            @Path("id") String id,
            @Query("desde") String desde);

    @POST("api/chat/{id}/mensaje")
    Call<com.example.falalapp.model.ChatMensaje> chatEnviarMensaje(
            @Header("Authorization") String bearerToken,
            @Path("id") String id,
            @Body Map<String, String> body);

    /**
     * Call<Void> discards the response body, so callers only see the status. This call also sends
     * no Authorization header.
     */
    @POST("api/chat/feedback")
    Call<Void> chatFeedback(@Body Map<String, Object> body);

    // ── Chat dueño ──

    @GET("api/chat/no-leidos")
    Call<Map<String, Object>> chatNoLeidos(@Header("Authorization") String bearerToken);

    /**
     * Owner-side counterparts of the parent chat calls, under the "dueno" path segment.
     */
    @GET("api/chat/dueno/conversaciones")
    Call<List<com.example.falalapp.model.ChatConversacion>> chatListarDueno(
            @Header("Authorization") String bearerToken);

    @GET("api/chat/dueno/{id}/mensajes")
    Call<Map<String, Object>> chatMensajesDueno(
            @Header("Authorization") String bearerToken,
            @Path("id") String id,
            @Query("desde") String desde);

    @POST("api/chat/dueno/{id}/responder")
    Call<com.example.falalapp.model.ChatMensaje> chatResponder(
            @Header("Authorization") String bearerToken,
            @Path("id") String id,
            @Body Map<String, String> body);

    /**
     * A DELETE with no body; the conversation id is the only input besides the header.
     */
    @DELETE("api/chat/dueno/{id}")
    Call<Map<String, Object>> chatArchivar(
            @Header("Authorization") String bearerToken,
            @Path("id") String id);

    // ── Tracking (sin auth) ──

    @POST("api/tracking/clic")
    Call<Void> postClic(@Body Map<String, String> body);

    /**
     * Like postClic, this sends no auth and ignores the response body.
     */
    @POST("api/eventos/card-view")
    Call<Void> postCardView(@Body Map<String, String> body);

    // ============================================================
    // Extensión: tarjetas digitales, videos, imágenes, eventos, etc.
    // ============================================================

    @POST("api/eventos/video-view")
    Call<Void> postVideoView(@Body Map<String, String> body);

    // ── Tarjetas digitales del dueño ──

    @GET("api/lugares/mios")
    Call<List<Tarjeta>> getMisTarjetas(@Header("Authorization") String bearerToken);

    /**
     * Create and update take untyped maps and decode the reply into Tarjeta.
     */
    @POST("api/lugares/mios")
    Call<Tarjeta> crearTarjeta(
            @Header("Authorization") String bearerToken,
            @Body Map<String, Object> body);

    @PUT("api/lugares/mios/{id}")
    Call<Tarjeta> actualizarTarjeta(
            @Header("Authorization") String bearerToken,
            @Path("id") String id,
            @Body Map<String, Object> body);

    /**
     * Call<Void>, so success is known only from the status code.
     */
    @DELETE("api/lugares/mios/{id}")
    Call<Void> eliminarTarjeta(
            @Header("Authorization") String bearerToken,
            @Path("id") String id);

    @GET("api/lugares/mios/{id}/metricas")
    Call<Tarjeta.Metricas> getMetricasTarjeta(
            @Header("Authorization") String bearerToken,
            @Path("id") String id);

    /**
     * A PUT with no request body; the card id in the path is the only input.
     */
    @PUT("api/lugares/mios/{id}/pauta/toggle")
    Call<Map<String, Object>> togglePauta(
            @Header("Authorization") String bearerToken,
            @Path("id") String id);

    /**
     * Multipart upload: the caller builds the part, including its form field name and content
     * type. tipo goes in the query string.
     */
    @Multipart
    @POST("api/lugares/mios/{id}/imagen")
    Call<Map<String, Object>> subirImagenTarjeta(
            @Header("Authorization") String bearerToken,
            @Path("id") String id,
            @Query("tipo") String tipo,
            @Part MultipartBody.Part file);

    /**
     * Same upload shape as the image call, with orientacion sent as a query value.
     */
    @Multipart
    @POST("api/lugares/mios/{id}/video")
    Call<Map<String, Object>> subirVideoTarjeta(
            @Header("Authorization") String bearerToken,
            @Path("id") String id,
            @Query("orientacion") String orientacion,
            @Part MultipartBody.Part file);

    // DELETE con cuerpo: Retrofit exige hasBody = true
    @HTTP(method = "DELETE", path = "api/lugares/mios/{id}/video", hasBody = true)
    Call<Map<String, Object>> eliminarVideoTarjeta(
            @Header("Authorization") String bearerToken,
            @Path("id") String id,
            @Body Map<String, String> body);

    // ── Videos galería pública ──

    @GET("api/videos/{lugarId}/{videoIndex}/stats")
    Call<VideoStats> getVideoStats(
            @Header("Authorization") String bearerToken,
            @Path("lugarId") int lugarId,
            @Path("videoIndex") int videoIndex);

    /**
     * The body is a JSON array of small objects with integer values; the reply is a map keyed by
     * strings, one VideoStats per key.
     */
    @POST("api/videos/batch-stats")
    Call<Map<String, VideoStats>> batchVideoStats(
            @Header("Authorization") String bearerToken,
            @Body List<Map<String, Integer>> body);

    @POST("api/videos/{lugarId}/{videoIndex}/like")
    Call<VideoStats> toggleLike(
            @Header("Authorization") String bearerToken,
            @Path("lugarId") int lugarId,
            @Path("videoIndex") int videoIndex);

    /**
     * Reading comments needs no Authorization header; adding or deleting one does.
     */
    @GET("api/videos/{lugarId}/{videoIndex}/comentarios")
    Call<List<VideoComentario>> getComentarios(
            @Path("lugarId") int lugarId,
            @Path("videoIndex") int videoIndex);

    @POST("api/videos/{lugarId}/{videoIndex}/comentarios")
    Call<VideoComentario> agregarComentario(
            @Header("Authorization") String bearerToken,
            @Path("lugarId") int lugarId,
            @Path("videoIndex") int videoIndex,
            @Body Map<String, String> body);

    /**
     * Comment ids are strings here, while video and image positions are ints.
     */
    @DELETE("api/videos/comentarios/{id}")
    Call<Map<String, Object>> eliminarComentario(
            @Header("Authorization") String bearerToken,
            @Path("id") String id);

    // ── Thumbnails ──

    @Multipart
    @PATCH("api/lugares/mios/{id}/video-thumbnail")
    Call<Map<String, Object>> actualizarThumbnailVideo(
            @Header("Authorization") String bearerToken,
            @Path("id") String id,
            @Query("videoIndex") int videoIndex,
            @Part MultipartBody.Part thumbnail);

    // ── Métricas detalladas tarjetas ──

    @GET("api/lugares/mios/{id}/metricas/historial")
    Call<List<Map<String, Object>>> historialMetricas(
            @Header("Authorization") String bearerToken,
            @Path("id") String id,
            @Query("dias") int dias);

    /**
     * dias is a primitive int, so it is always sent.
     */
    @GET("api/lugares/mios/metricas-resumen")
    Call<MetricasResumen> getMetricasResumen(
            @Header("Authorization") String bearerToken,
            @Query("dias") int dias);

    /**
     * The budget and contact-value setters both PUT an untyped body map to the card's path.
     */
    @PUT("api/lugares/mios/{id}/presupuesto-diario")
    Call<Map<String, Object>> setPresupuestoDiario(
            @Header("Authorization") String bearerToken,
            @Path("id") String id,
            @Body Map<String, Object> body);

    @PUT("api/lugares/mios/{id}/valor-contacto")
    Call<Map<String, Object>> setValorContacto(
            @Header("Authorization") String bearerToken,
            @Path("id") String id,
            @Body Map<String, Object> body);

    /**
     * Click and view registration send no auth and no body, and ignore the reply.
     */
    @POST("api/lugares/mios/{id}/click")
    Call<Void> registrarClickTarjeta(@Path("id") String id);

    @POST("api/lugares/mios/{id}/view")
    Call<Void> registrarViewTarjeta(@Path("id") String id);

    // ── Transferencia de tarjetas ──

    @GET("api/transferencias/recibidas")
    Call<List<TransferenciaPendiente>> getTransferenciasRecibidas(
            @Header("Authorization") String bearerToken);

    /**
     * The request body is an untyped map; accepting and rejecting act on the id returned for the
     * transfer.
     */
    @POST("api/transferencias/solicitar")
    Call<Map<String, Object>> solicitarTransferencia(
            @Header("Authorization") String bearerToken,
            @Body Map<String, Object> body);

    @POST("api/transferencias/{id}/aceptar")
    Call<Map<String, Object>> aceptarTransferencia(
            @Header("Authorization") String bearerToken,
            @Path("id") String id);

    @POST("api/transferencias/{id}/rechazar")
    Call<Map<String, Object>> rechazarTransferencia(
            @Header("Authorization") String bearerToken,
            @Path("id") String id);

    // ── Imágenes tarjetas ──

    @GET("api/imagenes/{lugarId}/{imageIndex}/stats")
    Call<ImageStats> getImageStats(
            @Path("lugarId") int lugarId,
            @Path("imageIndex") int imageIndex);

    /**
     * Same request shape as batchVideoStats, but each value decodes into ImageStats.
     */
    @POST("api/imagenes/batch-stats")
    Call<Map<String, ImageStats>> batchImageStats(
            @Header("Authorization") String bearerToken,
            @Body List<Map<String, Integer>> body);

    /**
     * An image like decodes into VideoStats, the same type as a video like.
     */
    @POST("api/imagenes/{lugarId}/{imageIndex}/like")
    Call<VideoStats> toggleLikeImagen(
            @Header("Authorization") String bearerToken,
            @Path("lugarId") int lugarId,
            @Path("imageIndex") int imageIndex);

    /**
     * Image comments decode into VideoComentario, the type shared with video comments.
     */
    @GET("api/imagenes/{lugarId}/{imageIndex}/comentarios")
    Call<List<VideoComentario>> getComentariosImagen(
            @Path("lugarId") int lugarId,
            @Path("imageIndex") int imageIndex);

    @POST("api/imagenes/{lugarId}/{imageIndex}/comentarios")
    Call<VideoComentario> comentarImagen(
            @Header("Authorization") String bearerToken,
            @Path("lugarId") int lugarId,
            @Path("imageIndex") int imageIndex,
            @Body Map<String, String> body);

    /**
     * Needs a JSON body even though it sends no Authorization header.
     */
    @POST("api/imagenes/{lugarId}/{imageIndex}/view")
    Call<Void> registrarImageView(
            @Path("lugarId") int lugarId,
            @Path("imageIndex") int imageIndex,
            @Body Map<String, String> body);

    // ── Social y estadísticas de tarjeta ──

    @GET("api/lugares/{id}/social")
    Call<TarjetaSocial> getSocialStats(@Path("id") String id);

    // ── Pagos Nequi ──
    @POST("api/pagos/nequi/lugar/crear-pago")
    Call<Tarjeta.NequiPagoResponse> crearPagoNequiLugar(
            @Header("Authorization") String bearerToken,
            @Body Tarjeta.NequiPagoLugarRequest body);

    /**
     * messageId goes as a query value here but as a path segment in the reverse and cancel calls
     * below.
     */
    @GET("api/pagos/nequi/estado")
    Call<Tarjeta.NequiEstadoResponse> estadoPagoNequi(
            @Header("Authorization") String bearerToken,
            @Query("messageId") String messageId);

    /**
     * page and limit are primitives and are always sent.
     */
    @GET("api/pagos/nequi/mis-pagos")
    Call<com.example.falalapp.model.PagoNequi.Respuesta> misPagosNequi(
            @Header("Authorization") String bearerToken,
            @Query("page") int page,
            @Query("limit") int limit);

    /**
     * Retrofit URL-encodes the messageId into one path segment.
     */
    @POST("api/pagos/nequi/mis-pagos/{messageId}/reversar")
    Call<java.util.Map<String, Object>> reversarPagoNequiPropio(
            @Header("Authorization") String bearerToken,
            @Path("messageId") String messageId);

    @POST("api/pagos/nequi/mis-pagos/{messageId}/cancelar")
    Call<java.util.Map<String, Object>> cancelarPagoNequiPropio(
            @Header("Authorization") String bearerToken,
            @Path("messageId") String messageId);

    // ── Pagos y facturación ──

    @POST("api/pagos/nequi/gold/crear-pago")
    Call<Tarjeta.NequiPagoResponse> crearPagoNequiGold(
            @Header("Authorization") String bearerToken,
            @Body Tarjeta.NequiPagoGoldRequest body);

    @GET("api/facturacion/datos")
    Call<Map<String, Object>> obtenerDatosFiscales(@Header("Authorization") String bearerToken);

    /**
     * Shares its path with obtenerDatosFiscales; only the method differs, and this one sends the
     * map as JSON.
     */
    @POST("api/facturacion/datos")
    Call<Map<String, Object>> guardarDatosFiscales(
            @Header("Authorization") String bearerToken,
            @Body Map<String, Object> body);

    @GET("api/facturacion/mis-facturas")
    Call<List<Factura>> misFacturas(@Header("Authorization") String bearerToken);

    /**
     * The alliance id is an int path value, and the reply is an untyped map.
     */
    @POST("api/alianzas/{id}/canje")
    Call<Map<String, Object>> generarCanjeAlianza(
            @Header("Authorization") String bearerToken,
            @Path("id") int id);
}
