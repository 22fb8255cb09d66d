package com.obvibex.ographer.map;

/**
 * Labels (text) have no key type because they never appear in the map key.
 */
public enum MapKeyType { EE_TERRAIN, LL_FEATURE, SS_SHAPE };
// Labels (text) are not part of the map key
