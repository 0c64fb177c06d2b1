/*
 * Lists four register control settings: FIRMWARE, CLEAR, HARDWARE and DSI.
 */
package com.caltemex.shared.fitter.fitlib;

public enum CyFitRegisterControl {
  FIRMWARE,
  CLEAR,
  HARDWARE,
  DSI
}
