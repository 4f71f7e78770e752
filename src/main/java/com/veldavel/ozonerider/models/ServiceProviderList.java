package com.veldavel.ozonerider.models;

/**
 * Reply of the service provider list. No caller reads any of it, so it holds no fields.
 */
public class ServiceProviderList {
}
