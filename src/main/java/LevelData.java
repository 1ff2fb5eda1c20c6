/**
 * Per-level positions of the extra map layers, one row per level 0-25. A row is empty (the level
 * has no such layer), {x, y} for one layer or {x, y, x, y} for two, in world pixels. The current
 * levels have no extra layers, so every row is empty.
 */
final class LevelData {

    // Origins of the extra visible layers 4 and 5.
    static final int[][] stageLimits = new int[26][0];

    // Origins of the extra collision layers 6 and 7.
    static final int[][] stageTargets = new int[26][0];
}
