package ranger;

/**
 * A placed entry of an area: an enemy of a type, or a group member of a unit type.
 */
public final class Enemy {

    public int type;
    public int unitId;

    public Enemy(int type, int unitId) {
        this.type = type;
        this.unitId = unitId;
    }
}
