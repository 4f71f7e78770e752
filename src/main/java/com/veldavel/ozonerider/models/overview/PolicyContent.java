package com.veldavel.ozonerider.models.overview;

/**
 * Policy part of the server status ("policy_content"). No caller reads any of it, so it holds no
 * fields.
 */
public class PolicyContent {
}
