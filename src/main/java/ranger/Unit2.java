package ranger;

/**
 * A group of enemies guarding a zone. state is 0 while it guards, 2 once engaged and 3 when done.
 * A link names the story event that runs when the group is engaged.
 */
public final class Unit2 {

    public int state;
    public Unit definition;
    public Unit[] spawners;
    public Link[] links;
    public Zone zone;

    public Unit2(Unit definition, Unit[] spawners, Link[] links, Zone zone) {
        this.definition = definition;
        this.spawners = spawners;
        this.links = links;
        this.zone = zone;
    }

    public static final class Link {
        public int stage;

        public Link(int stage) {
            this.stage = stage;
        }
    }

    public static final class Zone {
        public int x;
        public int y;
        public int width;
        public int height;

        public Zone(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }
}
