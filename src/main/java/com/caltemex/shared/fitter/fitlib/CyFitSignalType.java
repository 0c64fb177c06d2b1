/*
 * Separates analog from digital; Logical.validate requires source and target types to match.
 */
package com.caltemex.shared.fitter.fitlib;

public enum CyFitSignalType {
  ANALOG,
  DIGITAL
}
