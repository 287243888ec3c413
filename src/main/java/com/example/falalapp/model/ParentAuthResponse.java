package com.example.falalapp.model;

/** Respuesta de login, registro y Google: el token de sesión y el usuario. */
public class ParentAuthResponse {
    public String token;
    public ParentUser usuario;

    public static class ParentUser {
        public String id;
        public String nombre;
        public String email;
        public String plan;
    }
}
