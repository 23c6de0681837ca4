package unnamed;

/**
 * Node class for linked list
 */
final class Node {
    public Object value = null;
    public Node next = null;
    
    /**
     * A new node starts unlinked; the caller sets next.
     */
    public Node(ObjectList owner, Object value) {
        this.value = value;
    }
}
