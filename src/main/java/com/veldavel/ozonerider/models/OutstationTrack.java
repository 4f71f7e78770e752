package com.veldavel.ozonerider.models;

/**
 * Outstation part of a tracked trip ("outstation"). No caller reads any of it, so it holds no
 * fields.
 */
public class OutstationTrack {
}
