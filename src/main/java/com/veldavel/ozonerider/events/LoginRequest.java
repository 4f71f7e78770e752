package com.veldavel.ozonerider.events;

/**
 * Request body of the app login (appLogin). No caller builds one, so it holds no fields.
 */
public class LoginRequest {
}
