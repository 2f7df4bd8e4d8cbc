/*
 * A persistent left-leaning red-black tree node. Insert and remove never change the nodes they
 * read. They build copies along the search path and rebalance them on the way back up, so older
 * roots stay usable. Subclasses fix the color through getColor and the four-argument copy, and
 * copy2 makes a RedNode or BlackNode from the color it is given. The rebalancing helpers keep red
 * links leaning left with no two reds in a row. setLeft is the only way to change a node after it
 * is built.
 */
package com.google.firebase.database.collection;

import java.util.Comparator;

public abstract class LLRBNode<K, V> implements Node<K, V> {
    private final K key;
    private Node<K, V> left;
    private final Node<K, V> right;
    private final V value;

    protected abstract Color getColor();

    protected abstract LLRBNode<K, V> copy(K k, V v, Node<K, V> node, Node<K, V> node2);

    LLRBNode(K k, V v, Node<K, V> node, Node<K, V> node2) {
        this.key = k;
        this.value = v;
        // Null children become the shared EmptyNode, so code can call isEmpty or isRed on any
        // child without a null check.
        this.left = node == null ? EmptyNode.getInstance() : node;
        this.right = node2 == null ? EmptyNode.getInstance() : node2;
    }

    /**
     * Each null argument means keeping this node's own key, value or child, and only the color
     * must be given. For example, copy2(null, null, RED, null, null) returns a red twin of this
     * node.
     */
    public LLRBNode<K, V> copy2(K k, V v, Color color, Node<K, V> node, Node<K, V> node2) {
        K obj = this.key;
        V obj2 = this.value;
        Node<K, V> left = this.left;
        Node<K, V> right = this.right;
        if (k == null) {
            k = obj;
        }
        if (v == null) {
            v = obj2;
        }
        if (node == null) {
            node = left;
        }
        if (node2 == null) {
            node2 = right;
        }
        return color == Color.RED ? new RedNode<K, V>(k, v, node, node2) : new BlackNode<K, V>(k, v, node, node2);
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    void setLeft(Node<K, V> node) {
        this.left = node;
    }

    @Override
    public K getKey() {
        return this.key;
    }

    @Override
    public V getValue() {
        return this.value;
    }

    @Override
    public Node<K, V> getLeft() {
        return this.left;
    }

    @Override
    public Node<K, V> getRight() {
        return this.right;
    }

    @Override
    public Node<K, V> insert(K k, V v, Comparator<K> comparator) {
        LLRBNode<K, V> copy;
        // An equal key replaces both key and value at this node, so the tree never holds
        // duplicates.
        int compare = comparator.compare(k, this.key);
        if (compare < 0) {
            copy = copy(null, null, this.left.insert(k, v, comparator), null);
        } else if (compare == 0) {
            copy = copy(k, v, null, null);
        } else {
            copy = copy(null, null, null, this.right.insert(k, v, comparator));
        }
        return copy.balance();
    }

    @Override
    public Node<K, V> getMin() {
        // Follows left links to the leftmost node, which holds the smallest key under the
        // comparator.
        return this.left.isEmpty() ? this : this.left.getMin();
    }

    @Override
    public Node<K, V> getMax() {
        return this.right.isEmpty() ? this : this.right.getMax();
    }

    @Override
    public Node<K, V> remove(K k, Comparator<K> comparator) {
        boolean isRed;
        LLRBNode<K, V> rotateRight;
        if (comparator.compare(k, this.key) < 0) {
            // Before it goes left, a black left child whose own left child is also black gets a
            // red link lent to it by moveRedLeft. This way the removal below cannot shorten one
            // black path.
            rotateRight = (this.left.isEmpty() || this.left.isRed() || this.left.getLeft().isRed()) ? this : moveRedLeft();
            rotateRight = rotateRight.copy(null, null, rotateRight.left.remove(k, comparator), null);
        } else {
            // Turning a red left link to the right lets the target key, if it sits here, be
            // removed from the right side.
            if (this.left.isRed()) {
                rotateRight = rotateRight();
            } else {
                rotateRight = this;
            }
            // isRed here means the right child is a black node with a black left child, which must
            // borrow a red link before the descent.
            if (rotateRight.right.isEmpty() || rotateRight.right.isRed() || rotateRight.right.getLeft().isRed()) {
                isRed = false;
            } else {
                isRed = true;
            }
            // move a red link to the right side before descending
            if (isRed) {
                rotateRight = rotateRight.flipColors();
                if (rotateRight.getLeft().getLeft().isRed()) {
                    rotateRight = rotateRight.rotateRight().flipColors();
                }
            }
            if (comparator.compare(k, rotateRight.key) == 0) {
                // The matched node has no right child, so it is dropped outright.
                if (rotateRight.right.isEmpty()) {
                    return EmptyNode.getInstance();
                }
                // Otherwise the key is overwritten with its in-order successor, the smallest key
                // on the right, and that successor is cut from the right subtree.
                Node<K, V> min = rotateRight.right.getMin();
                rotateRight = rotateRight.copy(min.getKey(), min.getValue(), null, ((LLRBNode<K, V>) rotateRight.right).removeMin());
            }
            rotateRight = rotateRight.copy(null, null, null, rotateRight.right.remove(k, comparator));
        }
        return rotateRight.balance();
    }

    private final Node<K, V> removeMin() {
        // The leftmost node is dropped by returning the empty node in its place.
        if (this.left.isEmpty()) {
            return EmptyNode.getInstance();
        }
        LLRBNode<K, V> removeMin;
        if (this.left.isRed() || this.left.getLeft().isRed()) {
            removeMin = this;
        } else {
            removeMin = moveRedLeft();
        }
        return removeMin.copy(null, null, ((LLRBNode<K, V>) removeMin.left).removeMin(), null).balance();
    }

    private final LLRBNode<K, V> moveRedLeft() {
        LLRBNode<K, V> flipColors = flipColors();
        // After the flip, a red link on the right child's left would make two reds in a row. It is
        // rotated through to the left side and the colors are flipped back.
        if (flipColors.getRight().getLeft().isRed()) {
            return flipColors.copy(null, null, null, ((LLRBNode<K, V>) flipColors.getRight()).rotateRight()).rotateLeft().flipColors();
        }
        return flipColors;
    }

    private final LLRBNode<K, V> balance() {
        boolean isRed;
        LLRBNode<K, V> rotateLeft;
        LLRBNode<K, V> llrbNode;
        LLRBNode<K, V> llrbNode2 = this;
        // Step one rotates a right-leaning red link to the left. Step two rotates two reds in a
        // row on the left to the right. Step three splits a node with two red children by flipping
        // colors.
        if (this.right.isRed() && !this.left.isRed()) {
            llrbNode2 = rotateLeft();
        }
        if (llrbNode2.left.isRed() && llrbNode2.left.getLeft().isRed()) {
            isRed = true;
        } else {
            isRed = false;
        }
        if (isRed) {
            rotateLeft = llrbNode2.rotateRight();
        } else {
            rotateLeft = llrbNode2;
        }
        if (rotateLeft.left.isRed() && rotateLeft.right.isRed()) {
            isRed = true;
        } else {
            isRed = false;
        }
        if (isRed) {
            llrbNode = rotateLeft.flipColors();
        } else {
            llrbNode = rotateLeft;
        }
        return llrbNode;
    }

    private final LLRBNode<K, V> rotateLeft() {
        // This node becomes the red left child of its former right child and takes that child's
        // old left subtree as its right. The new top keeps this node's color.
        Node copy2 = copy(null, null, Color.RED, null, this.right.getLeft());
        return (LLRBNode) this.right.copy(null, null, getColor(), copy2, null);
    }

    private final LLRBNode<K, V> rotateRight() {
        Node copy2 = copy(null, null, Color.RED, this.left.getRight(), null);
        return (LLRBNode) this.left.copy(null, null, getColor(), null, copy2);
    }

    private final LLRBNode<K, V> flipColors() {
        // colorOf inverts a color, so a black node with two red children becomes red with two
        // black children, and the reverse.
        return (LLRBNode) copy(null, null, colorOf(this), this.left.copy(null, null, colorOf(this.left), null, null), this.right.copy(null, null, colorOf(this.right), null, null));
    }

    private static Color colorOf(Node node) {
        return node.isRed() ? Color.BLACK : Color.RED;
    }

    @Override
    public void inOrderTraverse(Visitor<K, V> visitor) {
        this.left.inOrderTraverse(visitor);
        // Visits keys in ascending comparator order.
        visitor.visit(this.key, this.value);
        this.right.inOrderTraverse(visitor);
    }

    @Override
    public Node copy(Object k, Object v, Color color, Node node, Node node2) {
        // Passes the raw Node copy signature on to copy2 with unchecked casts.
        return copy2((K) k, (V) v, color, node, node2);
    }
}
