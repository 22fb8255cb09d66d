/*
 * Lists the flat and icosahedral map projections; toString gives each one's display name.
 */
package com.obvibex.ographer.model;

public enum MapProjection {
  FLAT("Flat"),
  ICOSAHEDRAL("Icosahedral");

  private final String name;

  private MapProjection(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
