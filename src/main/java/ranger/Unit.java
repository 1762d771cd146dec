package ranger;

/**
 * A group's unit: its id, the enemy type its waves bring and its spawn schedule. Entry i spawns
 * waveCounts[i] members once waveTriggers[i] (ms, counted from the wave before) is 0.
 * enemyCount is how many enemies the group brings into the stage in all.
 */
public final class Unit {

    public int id;
    public int type;
    public int enemyCount;
    public int[] waveTriggers;
    public int[] waveCounts;
    public int waveIndex;

    public Unit(int id, int enemyCount, int[] waveTriggers, int[] waveCounts) {
        this.id = id;
        this.enemyCount = enemyCount;
        this.waveTriggers = waveTriggers;
        this.waveCounts = waveCounts;
    }
}
