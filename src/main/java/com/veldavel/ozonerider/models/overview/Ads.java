package com.veldavel.ozonerider.models.overview;

/**
 * Ads part of the server status ("ads"). No caller reads any of it, so it holds no fields.
 */
public class Ads {
}
