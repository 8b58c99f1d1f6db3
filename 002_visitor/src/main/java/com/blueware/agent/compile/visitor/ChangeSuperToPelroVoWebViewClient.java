/*
 * Rewrites each method call owned by android/webkit/WebViewClient to target the class name given
 * at construction, and passes every other instruction on unchanged.
 */
package com.blueware.agent.compile.visitor;

import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;

public class ChangeSuperToPelroVoWebViewClient extends MethodAdapter
{
    private String superName = null;

    public ChangeSuperToPelroVoWebViewClient(MethodVisitor mv, String name)
    {
        super(mv);
        superName = name;
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc)
    {
        // Redirect calls on WebViewClient to the replacement class
        if (owner.equals("android/webkit/WebViewClient"))
        {
            // Opcode, name and descriptor stay the same, so the replacement class must have a
            // matching method.
            owner = superName;
        }
        super.visitMethodInsn(opcode, owner, name, desc);
    }
}
