package com.example.falalapp.model;

/** Comentario de un usuario sobre un video. */
public class VideoComentario {
    public String id;
    public int lugarId;
    /**
     * 0 when omitted, which looks the same as the first video.
     */
    public int videoIndex;
    public String userId;
    public String userName;
    public String userAvatar;
    public String texto;
    public String createdAt;
}
