package com.blueware.agent.compile.visitor;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class ChangeSuperToPelroVoWebViewClientTest {
    private static final String WVC = "android/webkit/WebViewClient";
    private static final String NEW_SUPER = "com/example/MyWebViewClient";
    private static final String PAGE_FINISHED = "(Landroid/webkit/WebView;Ljava/lang/String;)V";

    @Test
    public void superCallOnWebViewClientGoesToTheGivenClass() {
        // class Client extends WebViewClient { onPageFinished(v, url) { url.length(); super.onPageFinished(v, url); } }
        ClassWriter gen = new ClassWriter(0);
        gen.visit(Opcodes.V1_6, Opcodes.ACC_PUBLIC, "test/Client", null, WVC, null);
        MethodVisitor m = gen.visitMethod(Opcodes.ACC_PUBLIC, "onPageFinished", PAGE_FINISHED, null, null);
        m.visitCode();
        m.visitVarInsn(Opcodes.ALOAD, 2);
        m.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "length", "()I");
        m.visitInsn(Opcodes.POP);
        m.visitVarInsn(Opcodes.ALOAD, 0);
        m.visitVarInsn(Opcodes.ALOAD, 1);
        m.visitVarInsn(Opcodes.ALOAD, 2);
        m.visitMethodInsn(Opcodes.INVOKESPECIAL, WVC, "onPageFinished", PAGE_FINISHED);
        m.visitInsn(Opcodes.RETURN);
        m.visitMaxs(3, 3);
        m.visitEnd();
        gen.visitEnd();

        ClassWriter cw = new ClassWriter(0);
        new ClassReader(gen.toByteArray()).accept(new ClassAdapter(cw) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] ex) {
                return new ChangeSuperToPelroVoWebViewClient(super.visitMethod(access, name, desc, sig, ex), NEW_SUPER);
            }
        }, 0);

        final List<String> calls = new ArrayList<String>();
        new ClassReader(cw.toByteArray()).accept(new ClassAdapter(new ClassWriter(0)) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] ex) {
                return new MethodAdapter(super.visitMethod(access, name, desc, sig, ex)) {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String name, String desc) {
                        calls.add(opcode + " " + owner + "." + name);
                    }
                };
            }
        }, 0);

        assertEquals(Arrays.asList(Opcodes.INVOKEVIRTUAL + " java/lang/String.length",
                Opcodes.INVOKESPECIAL + " " + NEW_SUPER + ".onPageFinished"), calls);
    }
}
