package ranger;

/**
 * The nodes of the field. getFirst is the newest node, and each node's getPrevious leads to the
 * one added before it.
 */
public final class NodeList {

    private Node first;

    public Node getFirst() {
        return first;
    }

    public void add(Node node) {
        node.setNext(null);
        node.setPrevious(first);
        if (first != null) {
            first.setNext(node);
        }
        first = node;
    }

    public void remove(Node node) {
        Node next = node.getNext();
        Node previous = node.getPrevious();
        if (next != null) {
            next.setPrevious(previous);
        } else if (first == node) {
            first = previous;
        }
        if (previous != null) {
            previous.setNext(next);
        }
        node.setNext(null);
        node.setPrevious(null);
    }
}
