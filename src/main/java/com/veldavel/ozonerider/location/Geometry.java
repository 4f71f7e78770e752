package com.veldavel.ozonerider.location;

/**
 * Geometry of a geocoding Result. No caller reads any of it, so it holds no fields.
 */
class Geometry {
}
