// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package com.gtnewhorizons.retrofuturabootstrap.api;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;

/** A class's bytes, parsed into a tree on first use and written back when marked dirty. */
public final class ClassNodeHandle {
    private final byte[] original;
    private ClassNode node;
    private boolean dirty;

    public ClassNodeHandle(byte[] original) { this.original = original; }

    public boolean isPresent() { return original != null; }

    public ClassNode getNode() {
        if (node == null && original != null) {
            node = new ClassNode();
            new ClassReader(original).accept(node, 0);
        }
        return node;
    }

    public void markDirty() { dirty = true; }

    /** The class bytes after the transformers ran. */
    public byte[] computeBytes() {
        if (!dirty || node == null) return original;
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }
}
