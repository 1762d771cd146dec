package ranger;

/**
 * A unit type and its spawn schedule: entry i spawns waveCounts[i] members once waveTriggers[i]
 * is 0. enemyCount is how many enemies the type brings into a stage in all.
 */
public final class Unit {

    public int id;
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
