package se.selmerex.archive;

import se.selmerex.util.Util;

/**
 *  The ArchiveNode class is an abstract class for representing and managing
 *  nodes, i.e. streams, files and folders.
 */
public abstract class ArchiveNode {
    /**
     * The tree is kept as first-child / next-sibling links: childNodes points only at the first
     * child, and the other children are chained through nextNode.
     */
    protected ArchiveNode parentNode = null;
    protected ArchiveNode nextNode = null;
    protected ArchiveNode childNodes = null;
    protected int nodeType = 0;
    protected String name = null;

    /**
     * NODE_TYPE_ANY is a wildcard for findNode. The other codes are written into the node header
     * as a short.
     */
    public static final int NODE_TYPE_ANY = 0;
    public static final int NODE_TYPE_FOLDER = 1;
    public static final int NODE_TYPE_STREAM = 2;
    public static final int NODE_TYPE_FILE = 3;

    /**
     *  Creates a new instance of the ArchiveNode class.
     * @param name Specifies the name of this node.
     * @param parentNode Specifies the parent for this node.
     * @param nodeType Specifies the type of sub-class.
     */
    protected ArchiveNode(String name, ArchiveNode parentNode, int nodeType) {
        this.name = name;
        this.parentNode = parentNode;
        this.nodeType = nodeType;

        // A null parent leaves this node as a root. Otherwise it is appended after the parent's
        // last existing child.
        attachToParent(parentNode);
    }

    /**
     *  Attaches this node to the specified parent node.
     * @param parentNode Specifies the parent.
     */
    protected void attachToParent(ArchiveNode parentNode) {
        if (parentNode != null) {
            // Start at the parent, then move on to its first child node if it has one.
            ArchiveNode sibling = parentNode;

            // The parent's first child becomes this node.
            if (!sibling.hasChildren()) {
                // Update the child pointer to the parent.
                sibling.childNodes = this;
            } else {
                // Append this node to the other existing sibling nodes.
                sibling = sibling.childNodes;
                // Walks the whole sibling chain on every attach, so adding n children takes O(n^2)
                // steps in total, and siblings stay in creation order.
                while (!sibling.isLastNode()) {
                    sibling = sibling.getNextNode();
                }

                // Appending at the tail means the last-created child is the one that write() flags
                // as the last sibling.
                sibling.nextNode = this;
            }

            // Update the parent pointer.
            this.parentNode = parentNode;
        }
    }

    /**
     *  Returns the name of this node.
     * @return Returns the name of this node.
     */
    public String getName() { return name; }

    /**
     *  Returns the child node of this node. Returns null if there are no children.
     * @return Returns the child node of this node.
     */
    public ArchiveNode getChildNodes() { return childNodes; }

    /**
     *  Returns the next node sibling of this node. Returns null if this is the last node.
     * @return Returns the next sibling of this node.
     */
    public ArchiveNode getNextNode() { return nextNode; }

    /**
     *  Returns the parent node of this node. Returns null if this is the root node.
     * @return Returns the parent of this node.
     */
    public ArchiveNode getParentNode() { return parentNode; }

    /**
     *  Returns the node type of this node.
     * @return Returns the node type of this node.
     */
    public int getNodeType() { return nodeType; }

    /**
     *  Returns a boolean value indicating if this is the last sibling node.
     * @return Returns true if this is the last sibling node.
     */
    public boolean isLastNode() {
        return nextNode == null;
    }

    /**
     *  Returns a boolean value indicating if this is the root node.
     * @return Returns true if this node is the root node.
     */
    public boolean isRootNode() {
        return parentNode == null;
    }

    /**
     *  Returns a boolean value indicating if this node has children nodes.
     * @return Returns true if this node has children.
     */
    public boolean hasChildren() {
        return childNodes != null;
    }

    /**
     *  Drops all of the children of this node.
     * You're expected to make sure that the child nodes have been properly disposed of first.
     */
    public void dropChildren() {
        // Only the first-child link is cleared. The dropped children still point at this node as
        // their parent and at each other as siblings.
        childNodes = null;
    }

    /**
     *  Returns a node for the specified full path name.
     * @param pathAndName Specifies the full path name of the node to search for.
     * @return Returns the node or null if it otherwise was not found.
     */
    public ArchiveNode findNodeByPath(String pathAndName) {
        // Start with "this".
        ArchiveNode p = this;
        ArchiveNode f = null;
        ArchiveNode currNode = this.getChildNodes();

        // Make sure we've got a path and name to slice and dice.
        if (pathAndName.equals("")) return p;

        // ..convert the path and name into tokens,
        // where the last element is the actual node name.
        String[] names;
        int i = 0;

        // If this is the root node, skip the first path segment.
        if (isRootNode()) {
            // At the root, the first token is taken as the root's own name and is not searched
            // for. "root/docs/a.txt" gives the tokens root, docs and a.txt, and the search starts
            // with docs among the root's children.
            i++;

            if (pathAndName.charAt(0) == '/') {
                // Removing a leading slash keeps split from producing an empty first token.
                pathAndName = pathAndName.substring(1);
            }
        }

        // Splits on '/' only. String.split drops trailing empty tokens, so a trailing slash adds
        // no segment.
        names = pathAndName.split("[\\/]");

        // Seek each node segment.
        if (names != null) {
            for (; i < names.length && currNode != null; i++) {
                // Each step looks one level deep only, and names match case-insensitively.
                f = currNode.findNode(names[i], NODE_TYPE_ANY, false);

                if (f == null) break; else currNode = f.getChildNodes();
            }
        }

        // The lookup succeeds only if every token was matched. For "root/docs/a.txt" where docs
        // has no children, the loop stops with i = 2 < 3, so the result is null.
        p = (i < names.length) ? null : f; // The last matched segment, or null if a segment was not found.

        return p;
    }

    /**
     *  Returns an ArchiveNode object for the specified node name and type. The search is restricted to
     * the sibling nodes of this node, unless deepSearch is set to true.
     * @param name Specifies the name of the node to search for.
     * @param nodeType Specifies the node type e.g. folder, stream or file. Specify NODE_TYPE_ANY for any node type.
     * @param deepSearch Specifies whether or not the search also traverses within folder nodes.
     * @return Returns an ArchiveNode sub-class object representing the result of the search.
     */
    public ArchiveNode findNode(String name, int nodeType, boolean deepSearch) {
        ArchiveNode foundNode = null;
        ArchiveNode r = this;

        // Get the first child if at the root node.
        if (isRootNode()) {
            // At the root, the search starts with its children, so the root's own name never
            // matches.
            r = this.getChildNodes();
        }

        // Look within all sibling nodes, and within their children if deepSearch is set.
        for ( ArchiveNode p = r; p != null; p = p.getNextNode()) {
            // The first match in sibling order wins. With deepSearch, an earlier sibling's subtree
            // is searched before any later sibling.
            if ((nodeType == NODE_TYPE_ANY || nodeType == p.getNodeType()) && name.equalsIgnoreCase(p.getName())) {
                // Found the first matching element in the chain.
                foundNode = p;
                break;
            }
            else if (deepSearch && p.hasChildren()) {
                // The first child is not a root, so the recursive call scans that child's whole
                // sibling chain. Recursion depth equals tree depth.
                foundNode = p.getChildNodes().findNode(name, nodeType, deepSearch);

                // Found it. Return it.
                if (foundNode != null) {
                    break;
                }
            }
        }

        return foundNode;
    }

    /**
     *  Returns the full path of this node.
     * @return Returns the full node path.
     */
    public String getFullPath() {
        // 256 is only the initial capacity. The builder grows for longer paths.
        int len = 256;
        StringBuilder sb = new StringBuilder(len);
        ArchiveNode p = this;
        String name;

        // Walks up to the root, prepending each name, and only non-root names get a leading '/'.
        // Root "r" with child "a" and grandchild "b" gives "r/a/b".
        while (p != null) {
            name = p.name;
            p = p.parentNode;

            if (p != null) {
                name = "/" + name;
            }

            sb.insert(0, name);
        }
        return sb.toString();
    }

    /**
     *  Detaches this node from it's parent.
     * This will cause all detached nodes to be non-accessible unless attached again.
     * @return Returns a boolean value indicating whether or not detaching was successful.
     */
    public boolean detach() {
        // If we're root, we've got nothing to do.
        if (isRootNode()) {
            return false;
        }
        ArchiveNode p = parentNode.childNodes;

        if (p == this) {
            // This node deemed to be the child node.
            parentNode.childNodes = nextNode;
            // Clearing nextNode keeps the detached node from still leading into its former
            // siblings. parentNode is kept, so isRootNode() stays false.
            nextNode = null;
            return true;
        }

        // Traverse the node chain to this node.
        do {
            // If equal by reference, p holds a reference to this node.
            if (p.nextNode == this) {
                // Link around this node.
                p.nextNode = nextNode;
                nextNode = null;
                return true;
            }
            p = p.nextNode;
        } while (p != null);

        // Reached when this node is not in its parent's child chain.
        return false;
    }

    /**
     *  Writes this node to an IArchiveStream object.
     * @param stream Specifies the stream object to write the node to.
     * @throws RevivalArchiveException
     */
    public void write(IArchiveStream stream) throws RevivalArchiveException {
        ArchiveInternal.NodeHeader nodeHeader = new ArchiveInternal.NodeHeader();

        if (stream == null) {
            throw new RevivalArchiveException("Stream must not be null");
        }

        // Skip writing the root node.
        if (isRootNode()) {
            // The root emits nothing. Only non-root nodes carry a header.
            return;
        }

        // Prepare the node header.
        byte[] nameBytes = Util.utf8FromString(name);

        nodeHeader.type = (short) nodeType;
        nodeHeader.flags = 0;
        // The length counts UTF-8 bytes, not characters. "å.txt" is 6 bytes.
        nodeHeader.nameLength = (short) nameBytes.length;

        // Determine if this node has child nodes.
        if (hasChildren()) {
            // No links are written, so these bits carry the tree shape: 1 = has children, 2 = last
            // sibling, 4 = content excluded.
            nodeHeader.flags |= 1;
        }

        // Check for if it's the last sibling node.
        if (isLastNode()) {
            nodeHeader.flags |= 2;
        }

        // Check if we exclude the stream content of this node or not.
        if (stream.getExcludeContent()) {
            nodeHeader.flags |= 4;
        }

        // Write the node header and the node name bytes.
        byte[] headerBytes = nodeHeader.getBytes();

        // The header must come before the name bytes, since it carries the name length.
        stream.write(headerBytes, 0, headerBytes.length);
        stream.write(nameBytes, 0, nameBytes.length);
    }

    /**
     *  Reads this node from an IArchiveStream object.
     * This method must be overriden by sub-classes for proper implementation.
     * @param stream Specifies the stream to read from.
     * @throws RevivalArchiveException
     */
    public void read(IArchiveStream stream) throws RevivalArchiveException {
        // This method is implemented in sub-classes according to class.
        throw new RevivalArchiveException(RevivalArchive.RESULT_NOT_IMPLEMENTED);
    }
}
