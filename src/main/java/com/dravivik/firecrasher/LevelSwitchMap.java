/*
 * Maps CrashLevel ordinals to the switch case numbers 1, 2 and 3 for LEVEL_ONE, LEVEL_TWO and
 * LEVEL_THREE; any other entries stay 0.
 */
package com.dravivik.firecrasher;

public final class LevelSwitchMap {
  public static final int[] $SwitchMap$com$osama$firecrasher$CrashLevel =
      new int[CrashLevel.values().length];

  static {
    $SwitchMap$com$osama$firecrasher$CrashLevel[CrashLevel.LEVEL_ONE.ordinal()] = 1;
    $SwitchMap$com$osama$firecrasher$CrashLevel[CrashLevel.LEVEL_TWO.ordinal()] = 2;
    $SwitchMap$com$osama$firecrasher$CrashLevel[CrashLevel.LEVEL_THREE.ordinal()] = 3;
  }
}
