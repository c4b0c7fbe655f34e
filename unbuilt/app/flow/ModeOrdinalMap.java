/*
 * Builds a lookup table indexed by position in ModeEnum, sized to the number of constants.
 * Positions 0 to 8 receive the values 1 to 9 in a fixed, non-sequential order. Any position not
 * written keeps 0. Each write is guarded by its own NoSuchFieldError catch, so one failed write
 * does not stop the others.
 */
package app.flow;

import app.modes.ModeEnum;

public abstract class ModeOrdinalMap {
  public static final int[] modeOrdinals = new int[ModeEnum.values().length];

  static {
    try {
      ModeOrdinalMap.modeOrdinals[0] = 1;
    } catch (NoSuchFieldError ex) {
    } 
    try {
      ModeOrdinalMap.modeOrdinals[1] = 2;
    } catch (NoSuchFieldError ex) {
    } 
    try {
      // Position 6 gets 3 here, so the stored numbers do not follow index order; for example
      // position 2 gets 4.
      ModeOrdinalMap.modeOrdinals[6] = 3;
    } catch (NoSuchFieldError ex) {
    } 
    try {
      ModeOrdinalMap.modeOrdinals[2] = 4;
    } catch (NoSuchFieldError ex) {
    } 
    try {
      ModeOrdinalMap.modeOrdinals[3] = 5;
    } catch (NoSuchFieldError ex) {
    } 
    try {
      ModeOrdinalMap.modeOrdinals[4] = 6;
    } catch (NoSuchFieldError ex) {
    } 
    try {
      ModeOrdinalMap.modeOrdinals[5] = 7;
    } catch (NoSuchFieldError ex) {
    } 
    try {
      ModeOrdinalMap.modeOrdinals[7] = 8;
    } catch (NoSuchFieldError ex) {
    } 
    try {
      ModeOrdinalMap.modeOrdinals[8] = 9;
    } catch (NoSuchFieldError ex) {}
  }
}
